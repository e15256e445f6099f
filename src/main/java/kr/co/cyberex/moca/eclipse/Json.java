/*
 * Parses a JSON text by recursive descent, with every private method reading and advancing one
 * shared cursor `i` over the input string. `parse` skips whitespace, reads exactly one value and
 * rejects anything left over. Objects become insertion-ordered `LinkedHashMap`s, arrays become
 * `ArrayList`s, every number becomes a `Double` (so 2 becomes 2.0), `true`/`false` become
 * `Boolean`, and `null` becomes Java null. Syntax errors throw `IllegalArgumentException` carrying
 * the cursor position, and `obj`/`str` give callers casts that tolerate values of the wrong kind.
 */
package kr.co.cyberex.moca.eclipse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 최소 JSON 파서 (외부 의존성 없음). value·object·array·string·number·boolean·null. */
@SuppressWarnings("unchecked")
final class Json {
    private final String s;
    /**
     * Cursor into `s`: each reader consumes its token and leaves `i` just past it, so the callers
     * only skip whitespace between tokens.
     */
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String src) {
        Json p = new Json(src);
        p.ws();
        Object v = p.value();
        p.ws();
        // Trailing non-whitespace is rejected; for example "1 2" fails with position 2.
        if (p.i < p.s.length()) throw new IllegalArgumentException("JSON 끝에 남은 문자: " + p.i);
        return v;
    }

    private Object value() {
        // Any character not listed falls to `number()`, so stray input such as "x" ends in a
        // `NumberFormatException` from `Double.valueOf("")`, which is still an
        // `IllegalArgumentException`.
        char c = peek();
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            case 't': expect("true"); return Boolean.TRUE;
            case 'f': expect("false"); return Boolean.FALSE;
            case 'n': expect("null"); return null;
            default: return number();
        }
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        i++; // {
        ws();
        // An empty object is handled before the loop, because the loop expects a key; a trailing
        // comma as in {"a":1,} reaches `string()` at '}' and throws.
        if (peek() == '}') { i++; return m; }
        for (;;) {
            ws();
            String k = string();
            ws();
            if (s.charAt(i++) != ':') throw err(":");
            ws();
            // For a duplicate key the last value wins, but the key keeps the position where it was
            // first inserted.
            m.put(k, value());
            ws();
            char c = s.charAt(i++);
            if (c == '}') return m;
            if (c != ',') throw err(", 또는 }");
        }
    }

    private List<Object> array() {
        List<Object> l = new ArrayList<>();
        i++; // [
        ws();
        // "[1,]" is not accepted: after the comma `value()` sees ']' and `number()` fails on an
        // empty run.
        if (peek() == ']') { i++; return l; }
        for (;;) {
            ws();
            l.add(value());
            ws();
            char c = s.charAt(i++);
            if (c == ']') return l;
            if (c != ',') throw err(", 또는 ]");
        }
    }

    private String string() {
        if (s.charAt(i++) != '"') throw err("\"");
        StringBuilder b = new StringBuilder();
        for (;;) {
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c == '\\') {
                char e = s.charAt(i++);
                switch (e) {
                    case '"': b.append('"'); break;
                    case '\\': b.append('\\'); break;
                    case '/': b.append('/'); break;
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        // Exactly four hex digits are read; a surrogate pair arrives as two
                        // escapes and is appended as two chars, which together rebuild the code
                        // point.
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: throw err("이스케이프");
                }
            } else {
                b.append(c);
            }
        }
    }

    private Double number() {
        // Collects a run of sign, digit, dot and exponent characters and leaves validation to
        // `Double.valueOf`; "1e3" gives 1000.0, while a lone "-" throws.
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        return Double.valueOf(s.substring(st, i));
    }

    private void expect(String lit) {
        if (!s.startsWith(lit, i)) throw err(lit);
        i += lit.length();
    }

    private char peek() {
        if (i >= s.length()) throw err("값");
        return s.charAt(i);
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private IllegalArgumentException err(String want) {
        return new IllegalArgumentException(want + " 를 기대했으나 위치 " + i + " 에서 실패");
    }

    /** Map 으로 캐스트, 아니면 빈 맵. */
    static Map<String, Object> obj(Object o) {
        // The fallback is an immutable empty map, so callers may read from it but must not put
        // into it.
        return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
    }

    /** String 으로 캐스트, 아니면 null. */
    static String str(Object o) {
        return o instanceof String ? (String) o : null;
    }
}
