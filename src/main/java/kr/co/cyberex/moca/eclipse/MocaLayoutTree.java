package kr.co.cyberex.moca.eclipse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MOCA <b>레이아웃</b> 트리(root).
 *
 * <p>레이아웃 컴포넌트( {@code data-m-layout="v3:2:1"} )를 찾아 행/열 분할 트리로 변환한다 —
 * 각 칸은 자식 레이아웃(split) 또는 leaf. 중첩 레이아웃은 재귀로 중첩된다.
 *
 * <p>출력은 {@code {roots:[…]}} JSON(문자열). 반환 JSON 계약:
 * split = {kind:"split", dir, tokens, spec, specStart, specEnd, label, range, reveal, children}
 * leaf  = {kind:"leaf",  type, label, range, reveal}
 */
public final class MocaLayoutTree {

    private MocaLayoutTree() {}

    /** 소스에서 레이아웃(root) 트리를 JSON 문자열로 만든다. */
    public static String rootsJson(String src) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"roots\":[");
        // An array is used so the comma flag is shared across recursive calls.
        boolean[] first = {true};
        walk(MocaStructure.parse(src), src, sb, first);
        sb.append("]}");
        return sb.toString();
    }

    /** 구조 트리에서 layout 컴포넌트를 깊이 우선으로 찾아 split 으로 변환. */
    private static void walk(List<MocaStructure.Node> nodes, String src, StringBuilder sb, boolean[] first) {
        for (MocaStructure.Node n : nodes) {
            if (isLayout(n)) {
                if (!first[0]) sb.append(',');
                first[0] = false;
                split(n, src, sb);
            } else {
                walk(n.children, src, sb, first);
            }
        }
    }

    private static boolean isLayout(MocaStructure.Node n) {
        return "component".equals(n.kind) && n.type != null && "layout".equalsIgnoreCase(n.type);
    }

    /** layout 하나를 split 으로 직렬화(자식 part 를 순서대로, 중첩 layout 은 재귀). */
    private static void split(MocaStructure.Node n, String src, StringBuilder sb) {
        /* data-m-layout="…" 값과 그 속성의 정확한 오프셋을 얻기 위해 열린 태그를 스캔. */
        String openTag = src.substring(n.openStart, n.openEnd);
        String spec = "";
        // Without the attribute, specStart and specEnd both sit at the end of the open tag, giving
        // an empty range.
        int specStart = n.openEnd, specEnd = n.openEnd;
        Matcher lm = LAYOUT_ATTR.matcher(openTag);
        if (lm.find()) {
            spec = lm.group(2);
            // The attribute name contains no quote, so this finds the opening quote. If the match
            // starts at 5 and the quote is at 14 within it, the value begins at tag offset 20.
            int at = lm.group().indexOf(lm.group(1));
            int valOff = lm.start() + at + 1; /* 따옴표 다음 = 값 시작 */
            specStart = n.openStart + valOff;
            specEnd = specStart + spec.length();
        }

        String dir = "v";
        String rest = spec;
        // The direction prefix is optional and defaults to "v": "v3:2:1" gives v with [3,2,1], and
        // "3:1" gives v with [3,1].
        if (spec.startsWith("v") || spec.startsWith("h")) {
            dir = spec.substring(0, 1);
            rest = spec.substring(1);
        }
        // An empty string split on ':' would yield one empty token, hence the explicit empty
        // array.
        String[] tokens = rest.isEmpty() ? new String[0] : rest.split(":");

        /* part 자식만 순서대로. */
        List<MocaStructure.Node> parts = new ArrayList<>();
        for (MocaStructure.Node c : n.children)
            if (c.part != null || "part".equals(c.kind)) parts.add(c);

        sb.append("{\"kind\":\"split\",\"dir\":").append(q(dir));
        sb.append(",\"tokens\":[");
        // Token count follows the number of parts, not the spec. With "v2" and three parts the
        // result is ["2","1","1"]; missing or empty tokens become "1", and extra tokens are
        // dropped.
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(q(i < tokens.length && !tokens[i].isEmpty() ? tokens[i] : "1"));
        }
        sb.append("]");
        sb.append(",\"spec\":").append(q(spec));
        sb.append(",\"specStart\":").append(specStart).append(",\"specEnd\":").append(specEnd);
        sb.append(",\"label\":").append(q("layout" + (n.id == null ? "" : "#" + n.id)
            + (spec.isEmpty() ? "" : " [" + spec + "]")));
        range(sb, n);
        sb.append(",\"children\":[");

        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append(',');
            MocaStructure.Node c = parts.get(i);
            if (isLayout(c)) split(c, src, sb);
            else leaf(c, sb);
        }
        sb.append("]}");
    }

    /** 컴포넌트 또는 칸(part)을 leaf 로 직렬화. */
    private static void leaf(MocaStructure.Node slot, StringBuilder sb) {
        String type, label;
        if (!"component".equals(slot.kind)) {
            /* 칸(part) — 내부 컴포넌트를 최대 3개까지 이어 붙이고, 없으면 칸 이름으로. */
            type = "part";
            StringBuilder name = new StringBuilder();
            int k = 0;
            for (MocaStructure.Node c : slot.children) {
                if (!"component".equals(c.kind)) continue;
                // k counts names added, so the break after the third keeps the label to three
                // names.
                if (k++ > 0) name.append(" · ");
                name.append(c.type).append(c.id == null ? "" : "#" + c.id);
                if (k == 3) break;
            }
            label = k > 0 ? name.toString() : ("칸 " + (slot.part == null ? "" : slot.part));
        } else {
            type = slot.type.toLowerCase();
            label = slot.type + (slot.id == null ? "" : "#" + slot.id);
            // rawLabel takes precedence, and detail is shown only when there is no rawLabel.
            if (slot.rawLabel != null) label += " (" + slot.rawLabel + ")";
            else if (slot.detail != null && !slot.detail.equals(slot.rawLabel))
                label += " " + slot.detail;
        }

        sb.append("{\"kind\":\"leaf\",\"type\":").append(q(type));
        sb.append(",\"label\":").append(q(label));
        range(sb, slot);
        sb.append('}');
    }

    /** reveal(열린 태그) + range(요소 전체 구간; 닫힘이 없으면 열린 태그까지). */
    private static void range(StringBuilder sb, MocaStructure.Node n) {
        sb.append(",\"reveal\":{\"start\":").append(n.openStart).append(",\"end\":").append(n.openEnd).append('}');
        // A negative end means the element never closed, so the range stops at the open tag.
        sb.append(",\"range\":{\"start\":").append(n.openStart).append(",\"end\":")
          .append(n.end < 0 ? n.openEnd : n.end).append('}');
    }

    /**
     * The closing quote must be the same character as the opening one, and the value can contain
     * neither quote character.
     */
    private static final Pattern LAYOUT_ATTR = Pattern.compile(
        "\\bdata-m-layout\\s*=\\s*([\"'])([^\"']*)\\1",
        Pattern.CASE_INSENSITIVE);

    private static String q(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
        return b.toString();
    }
}
