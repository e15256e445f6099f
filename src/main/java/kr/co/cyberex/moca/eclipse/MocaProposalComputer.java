/*
 * Supplies content-assist proposals for HTML in the structured editor, chosen by where the caret
 * sits. Outside any open tag, it offers MocaCatalog snippet templates when the typed word starts
 * with "m". Inside an unclosed attribute quote, it offers catalog values for that attribute.
 * Elsewhere inside a tag, it offers attribute names. The component type that filters names and
 * values comes from the tag's own data-m-type, or else from the nearest enclosing open tag found
 * by scanning backwards. Each outcome logs a line through dbg, and any Throwable yields an empty
 * list.
 */
package kr.co.cyberex.moca.eclipse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.wst.sse.ui.contentassist.CompletionProposalInvocationContext;
import org.eclipse.wst.sse.ui.contentassist.ICompletionProposalComputer;

public class MocaProposalComputer implements ICompletionProposalComputer {

    /**
     * Shown in the status entry and written before every log line.
     */
    static final String VERSION = "0.7.0";

    @Override
    public List<ICompletionProposal> computeCompletionProposals(
            CompletionProposalInvocationContext context, IProgressMonitor monitor) {
        try {
            IDocument doc = context.getDocument();
            int offset = context.getInvocationOffset();
            // At offset 0 there is no text before the caret to complete.
            if (doc == null || offset <= 0) return Collections.emptyList();

            String prefix = prefixAt(doc, offset);
            // -1 means the caret is outside any open tag; otherwise this is the document offset of
            // '<'.
            int tagStart = openTagStart(doc, offset);

            // 태그 밖 — 골격 스니펫
            if (tagStart < 0) {
                List<ICompletionProposal> out = snippets(doc, offset, prefix);
                dbg("본문 · 접두사=\"" + prefix + "\" → 골격 " + out.size() + "개");
                return out;
            }
            // The tag text runs from '<' to the caret, so it is still unclosed.
            String tag = doc.get(tagStart, offset - tagStart);

            // 작성 중인 속성의 값 — 아직 닫는 따옴표가 없으므로 커서까지를 잘라 판정한다.
            String[] valueCtx = valueContext(tag);
            if (valueCtx != null) {
                List<ICompletionProposal> out = valueProposals(doc, tagStart, tag, valueCtx, offset);
                dbg("값 · " + valueCtx[0] + "=\"" + valueCtx[1] + "\" → " + out.size() + "개");
                return out;
            }

            // Only an empty prefix, a prefix of "data-m-", or one starting with "data-" proceeds.
            // For example, "da" and "data-x" pass, while "cl" returns nothing.
            if (!"".equals(prefix) && !"data-m-".startsWith(prefix) && !prefix.startsWith("data-")) {
                return Collections.emptyList();
            }
            Map<String, String> pool = candidatesFor(doc, tagStart, tag);
            List<ICompletionProposal> out = new ArrayList<>();
            for (Map.Entry<String, String> a : pool.entrySet()) {
                if (!a.getKey().startsWith(prefix)) continue;
                if (alreadyHas(tag, a.getKey())) continue;
                // Inserts name="" over the typed prefix. The cursor position body.length() - 1
                // leaves the caret between the quotes.
                String body = a.getKey() + "=\"\"";
                out.add(new CompletionProposal(
                    body, offset - prefix.length(), prefix.length(), body.length() - 1,
                    null, a.getKey(), null, info(a.getKey(), a.getValue())
                ));
            }
            dbg("태그 안 · 접두사=\"" + prefix + "\" → 속성 " + out.size() + "개");
            return out;
        } catch (Throwable t) {
            // Error 까지 잡아 로그만 남기고 빈 목록을 돌려준다.
            dbg("실패: " + t);
            return Collections.emptyList();
        }
    }

    /** 태그 밖: 접두사가 m 으로 시작하면 골격 스니펫을 낸다. "moca" 면 설치 상태 항목도 붙인다. */
    private static List<ICompletionProposal> snippets(IDocument doc, int offset, String prefix) throws Exception {
        // A single "m" is enough to list every snippet whose lowercased name starts with it.
        if (prefix.length() < 1 || prefix.charAt(0) != 'm') return Collections.emptyList();

        String indent = lineIndent(doc, offset);
        List<ICompletionProposal> out = new ArrayList<>();
        if ("moca".equals(prefix)) {
            // A zero-length proposal that inserts nothing and exists only to show the version and
            // catalog status.
            String status = "MOCA IntelliSense " + VERSION + " · " + MocaCatalog.status();
            out.add(new CompletionProposal("", offset, 0, 0, null, status, null,
                "<b>설치 상태</b><br>" + status.replace(" · ", "<br>")));
        }
        int start = offset - prefix.length();
        for (MocaCatalog.Snippet s : MocaCatalog.snippets()) {
            if (!s.name.toLowerCase().startsWith(prefix)) continue;
            // 여러 줄 골격을 커서 줄의 들여쓰기에 맞춘다
            Template template = new Template(s.name, s.desc, CONTEXT.getId(),
                s.body.replace("\n", "\n" + indent), false);
            // The template context and region both span the typed prefix, so applying the template
            // replaces it.
            DocumentTemplateContext tc = new DocumentTemplateContext(CONTEXT, doc, start, prefix.length());
            out.add(new TemplateProposal(template, tc, new Region(start, prefix.length()), null));
        }
        return out;
    }

    /**
     * Shared by all snippet templates. The Cursor resolver lets ${cursor} in a body mark where the
     * caret lands after insertion.
     */
    private static final TemplateContextType CONTEXT = new TemplateContextType("moca.snippet", "MOCA");
    static { CONTEXT.addResolver(new GlobalTemplateVariables.Cursor()); }

    // ───────────────────────── 속성 값 제안 ─────────────────────────

    /**
     * 커서가 속성값 안에 있으면 {속성명, 값접두사} 를 돌려준다.
     * 닫히지 않은 따옴표로 판정한다 — 값 안의 '/'·'>' 같은 것에 안 흔들린다.
     */
    private static String[] valueContext(String tag) {
        // q is the open quote character, or 0. start remembers the position just past the last
        // opening quote. For <div a="x" b="y, the scan ends with q='"', and the method returns
        // {"b","y"}.
        char q = 0;
        int start = -1;
        for (int i = 0; i < tag.length(); i++) {
            char c = tag.charAt(i);
            if (q != 0) { if (c == q) q = 0; continue; }
            if (c == '"' || c == '\'') { q = c; start = i + 1; }
        }
        if (q == 0) return null;                 // 값 바깥이다

        // start - 1 is the quote itself, so start - 2 is the character before it.
        int i = start - 2;                       // 여는 따옴표 바로 앞
        while (i >= 0 && Character.isWhitespace(tag.charAt(i))) i--;
        if (i < 0 || tag.charAt(i) != '=') return null;

        i--;
        while (i >= 0 && Character.isWhitespace(tag.charAt(i))) i--;
        // end is exclusive. Name characters are letters, digits, '-' and '_'.
        int end = i + 1;
        while (i >= 0) {
            char c = tag.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') i--;
            else break;
        }
        if (end == i + 1) return null;           // 속성명이 없다 — 값이 아니다
        return new String[] { tag.substring(i + 1, end).toLowerCase(), tag.substring(start) };
    }

    /** type 속성이 있으면 그것, 없으면 감싼 태그의 type 을 따른다. */
    private static List<ICompletionProposal> valueProposals(
            IDocument doc, int tagStart, String tag, String[] ctx, int offset) throws Exception {
        String type = attrValue(tag, "data-m-type");
        // Uses the same type rule as candidatesFor, so value proposals follow the enclosing
        // component when the tag has no type of its own.
        if (type == null || type.isEmpty()) type = enclosingType(doc, tagStart);

        // Matching ignores case, but the replaced length uses the raw typed text so the whole
        // typed value is overwritten.
        String prefix = ctx[1].toLowerCase();
        List<ICompletionProposal> out = new ArrayList<>();
        for (String[] o : MocaCatalog.valuesFor(type, ctx[0])) {
            if (!o[0].toLowerCase().startsWith(prefix)) continue;

            String sub = ctx[1];
            out.add(new CompletionProposal(
                o[0],
                offset - sub.length(), sub.length(), o[0].length(),
                null,
                o[1] == null || o[1].isEmpty() ? o[0] : o[0] + "  —  " + shorten(o[1]),
                null,
                info(o[0], o[1])
            ));
        }
        return out;
    }

    /** 설명을 한 줄로 접고 60자를 넘으면 말줄임표로 자른다. */
    private static String shorten(String s) {
        String flat = s.replaceAll("\\s+", " ").trim();
        // A 70-character description becomes its first 59 characters plus the ellipsis, 60 in all.
        return flat.length() > 60 ? flat.substring(0, 59) + "…" : flat;
    }

    /** 임시 디렉터리의 moca-eclipse.log 에 한 줄 덧붙인다. 실패는 무시한다. */
    private static void dbg(String line) {
        try {
            // CREATE with APPEND makes the file on first use and adds one line per call after
            // that.
            Files.write(
                Paths.get(System.getProperty("java.io.tmpdir"), "moca-eclipse.log"),
                (VERSION + "  " + line + System.lineSeparator())
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8),
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
        } catch (Throwable ignored) {}
    }

    /** 커서가 속한 줄의 들여쓰기 — 골격이 여러 줄이라 시작 열에 안 맞추면 깨진다. */
    private static String lineIndent(IDocument doc, int offset) throws Exception {
        // Collects only the leading spaces and tabs before the caret, stopping at the first other
        // character.
        int lineStart = doc.getLineOffset(doc.getLineOfOffset(offset));
        StringBuilder indent = new StringBuilder();
        for (int i = lineStart; i < offset; i++) {
            char c = doc.getChar(i);
            if (c == ' ' || c == '\t') indent.append(c);
            else break;
        }
        return indent.toString();
    }

    /**
     * 열린 태그 시작: 커서 앞을 거슬러 '<' 를 찾되, 그 사이에 '>' 가 끼거나 닫는 태그·'<!' 면
     * 태그 바깥이다. 찾으면 '<' 의 문서 오프셋, 아니면 -1.
     */
    private static int openTagStart(IDocument doc, int offset) throws Exception {
        // Looks back at most 4000 characters, so a tag opening further back counts as outside.
        int lo = Math.max(0, offset - 4000);
        String before = doc.get(lo, offset - lo);
        for (int i = before.length() - 1; i >= 0; i--) {
            char c = before.charAt(i);
            if (c == '>') return -1;             // 이미 닫힌 태그 뒤
            if (c == '<') {
                // Closing tags and <! constructs, such as comments or a doctype, count as outside.
                if (before.startsWith("</", i) || before.startsWith("<!", i)) return -1;
                return lo + i;
            }
        }
        return -1;
    }

    /**
     * 커서 앞에서 태그를 하나씩 거슬러 스택을 맞춰 가며, 열린 채 남는 가장 가까운 태그의
     * data-m-type 을 돌려준다.
     */
    private static String enclosingType(IDocument doc, int offset) throws Exception {
        // Looks back at most 20000 characters. For <div data-m-type="grid"><span></span><p> before
        // the caret, <p> has no type, the </span> and <span> pair cancels out, and "grid" is
        // returned.
        int lo = Math.max(0, offset - 20000);
        String before = doc.get(lo, offset - lo);
        int depth = 0;
        int end = before.length();
        while (end > 0) {
            int open = before.lastIndexOf('<', end - 1);
            if (open < 0) return null;
            int gt = before.indexOf('>', open);
            // The tag text runs to the next '>' after '<', or to the end of the window if there is
            // none.
            String tag = gt < 0 ? before.substring(open) : before.substring(open, gt + 1);
            end = open;
            if (tag.startsWith("<!")) continue;
            if (tag.startsWith("</")) { depth++; continue; }      // 닫힌 자식을 통째로 건너뛴다
            if (tag.endsWith("/>")) continue;
            // A void element such as <input> never closes, so it is not counted as an open tag.
            if (MocaStructure.VOID_TAGS.contains(tag.substring(1).split("[\\s/>]", 2)[0].toLowerCase())) continue;
            if (depth > 0) { depth--; continue; }                 // 이 태그가 방금 닫힌 자식의 열기다
            String t = attrValue(tag, "data-m-type");
            if (t != null && !t.isEmpty()) return t;              // 여기 갇혀 있다
        }
        return null;
    }

    /** 커서 앞 접두사 — 문자/숫자/-/_ 까지 먹는다. */
    private static String prefixAt(IDocument doc, int offset) throws Exception {
        // Walks back over letters, digits, '-' and '_'. For example, "Data-M-Ty" before the caret
        // yields "data-m-ty".
        int i = offset;
        while (i > 0) {
            char c = doc.getChar(i - 1);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') i--;
            else break;
        }
        return doc.get(i, offset - i).toLowerCase();
    }

    /**
     * 컴포넌트 타입 결정: 이 태그의 data-m-type 이 있으면 그걸 우선, 없으면 감싼 태그의
     * type 을 쓴다. 모르면 전체 폴백.
     */
    private static Map<String, String> candidatesFor(IDocument doc, int offset, String tag) throws Exception {
        String type = attrValue(tag, "data-m-type");
        if (type == null || type.isEmpty()) {
            type = enclosingType(doc, offset);
        }
        if (type != null) {
            MocaCatalog.Component c = MocaCatalog.component(type);
            // An unknown type, or a component with no attributes, falls back to the full attribute
            // list.
            if (c != null && !c.attrs.isEmpty()) return c.attrs;
        }
        return MocaCatalog.allAttributes();
    }

    private static String attrValue(String tag, String name) {
        String lower = tag.toLowerCase();
        String key = name.toLowerCase() + "=";
        int idx = lower.indexOf(key);
        if (idx < 0) return null;
        // Matches the first occurrence in the lowercased tag. p is the character right after '=',
        // so only a quote placed directly there is read.
        int p = idx + name.length() + 1;
        if (p >= tag.length()) return null;
        char q = tag.charAt(p);
        if (q != '"' && q != '\'') return null;
        int end = tag.indexOf(q, p + 1);
        if (end < 0) return null;
        return tag.substring(p + 1, end).trim();
    }

    private static boolean alreadyHas(String tag, String attrName) {
        // Compares against the lowercased tag text, so for instance DATA-M-ID="" in the tag
        // already counts.
        return tag.toLowerCase().contains(attrName + "=");
    }

    private static String info(String key, String desc) {
        if (desc == null || desc.isEmpty()) return key;
        // Angle brackets are escaped so the description shows as text in the HTML info popup.
        return "<b>" + key + "</b><br>" + desc.replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * No context information is supplied, no error message is reported, and the session hooks do
     * nothing.
     */
    @Override public List<?> computeContextInformation(CompletionProposalInvocationContext context,
            IProgressMonitor monitor) { return Collections.emptyList(); }
    @Override public String getErrorMessage() { return null; }

    @Override public void sessionStarted() {}
    @Override public void sessionEnded() {}
}
