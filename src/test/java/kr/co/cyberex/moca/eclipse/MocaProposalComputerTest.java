/*
 * Asks the plugin's proposal computers for completions in one shared editor and checks what they
 * offer and what applying them produces. ask puts the text into the document and requests
 * proposals at the '|' mark. apply then applies one of the proposals it stored and puts '|' back
 * at the new caret. The cases cover attribute names chosen by the enclosing component type,
 * attribute values with case-insensitive prefixes, tag skeletons outside tags, a status row, and a
 * catalog that survives a broken reparse.
 */
package kr.co.cyberex.moca.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposalExtension2;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.Workbench;

/** 대역 워크벤치의 에디터에서, WTP 처럼 CompletionProposalInvocationContext 로 제안을 받는다. */
public class MocaProposalComputerTest {

    /**
     * One workbench, viewer and document serve every test. last and offset are written by ask and
     * read by apply, so apply only works after an ask.
     */
    private static Workbench wb;
    private static ITextViewer viewer;
    private static IDocument doc;
    private static List<ICompletionProposal> last;
    private static int offset;

    @BeforeClass
    public static void open() throws Exception {
        // A single empty page.html. Every test replaces its whole text through doc.set.
        wb = Ui.start("page.html", "");
        ITextEditor editor = (ITextEditor) wb.tabs()[0].getData();
        viewer = (ITextViewer) editor.getSelectionProvider();
        doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
    }

    @AfterClass
    public static void close() {
        wb.shell.dispose();
    }

    /** '|' 자리에서 Ctrl+Space 를 누른 것처럼 제안의 표시 문자열을 돌려준다. */
    private static List<String> ask(String text) {
        // "<p |" becomes the document "<p " with offset 3, because the marker is removed before
        // the offset is taken.
        doc.set(text.replace("|", ""));
        offset = text.indexOf('|');
        last = wb.proposals(viewer, offset);
        List<String> out = new ArrayList<>();
        for (ICompletionProposal p : last) out.add(p.getDisplayString());
        return out;
    }

    /** 제안을 적용하고, 캐럿 자리에 '|' 를 넣은 문서를 돌려준다. */
    private static String apply(String name) {
        for (ICompletionProposal p : last) {
            // Takes the first proposal whose display string starts with the name, so the order the
            // computers return decides which proposal is picked.
            if (!p.getDisplayString().startsWith(name)) continue;
            // ContentAssistant 처럼: 템플릿은 뷰어로, 나머지는 문서로 적용한다
            if (p instanceof ICompletionProposalExtension2) {
                ((ICompletionProposalExtension2) p).apply(viewer, '\0', 0, offset);
            } else {
                p.apply(doc);
            }
            // The x of getSelection is the caret after applying, and the '|' is inserted there.
            Point sel = p.getSelection(doc);
            return new StringBuilder(doc.get()).insert(sel.x, '|').toString();
        }
        // Fails with the list of proposals when no display string matches.
        throw new AssertionError(name + " not in " + last);
    }

    @Test
    public void attributeNames() {
        // A button element offers only its own attributes, in catalog order.
        assertEquals(Arrays.asList("data-m-label", "data-m-style", "data-m-onclick"),
            ask("<div data-m-type=\"button\" |"));
        // 감싼 태그의 타입을 따른다: 닫힌 자식, 스스로 닫힌 태그, 타입 없는 조상은 건너뛴다
        List<String> grid = Arrays.asList("data-m-type", "data-m-label", "data-m-src",
            "data-m-page-mode", "data-m-page-size", "data-m-onselect");
        // The innermost open typed element is the grid: the tree div is closed, section has no
        // type, and the single-quoted tree <i/> closes itself.
        assertEquals(grid, ask("<div data-m-type=\"grid\"><div data-m-type=\"tree\"></div><section>"
            + "<i data-m-type='tree'/><p |"));
        // 닫힌 자식 안의 빈 요소(<input>)는 닫는 태그를 갖지 않는다
        assertEquals(grid, ask("<div data-m-type=\"grid\"><div data-m-type=\"button\"><input></div><p |"));
        // A tag with no enclosing type gets every attribute the catalog knows.
        assertEquals(MocaCatalog.allAttributes().size(), ask("<p |").size());
        // data-m-label also starts with data-m-l but is missing from the result, since the tag
        // already has it.
        assertEquals(Arrays.asList("data-m-layout", "data-m-layout-part"), ask("<p data-m-label=\"\" data-m-l|"));
        // A prefix without the data-m- form matches nothing.
        assertEquals(0, ask("<p x|").size());

        // The uppercase L still matches. Applying replaces the typed prefix and adds ="" with the
        // caret between the quotes, leaving the '>' after it.
        ask("<div data-m-type=\"button\" data-m-L|>");
        assertEquals("<div data-m-type=\"button\" data-m-label=\"|\">", apply("data-m-label"));
    }

    @Test
    public void attributeValues() {
        // "P" matches both primary and Plain regardless of case. Display strings read "value  —
        // description".
        assertEquals(Arrays.asList("primary  —  primary(강조)", "Plain  —  Plain(보통)"),
            ask("<button data-m-type=\"button\" data-m-style=\"P|"));
        // The typed "P" is replaced and the caret lands after the value; no closing quote is
        // added.
        assertEquals("<button data-m-type=\"button\" data-m-style=\"primary|",
            apply("primary"));
        // 값 안의 '/' 에 흔들리지 않고 작은따옴표도 읽는다
        assertEquals(Arrays.asList("menu/tree.json  —  menu/tree.json(기본 메뉴)"),
            ask("<div data-m-type='tree' data-m-src='menu/|"));
        // The page-mode values come from the enclosing grid, even though the attribute sits on a
        // plain p on the next line.
        assertEquals(Arrays.asList("scroll  —  스크롤하면 이어서 읽는다", "pages  —  쪽 번호로 나눈다"),
            ask("<div data-m-type=\"grid\">\n<p data-m-page-mode=\"|"));
        // 컴포넌트를 모르면 모든 컴포넌트의 값을 모은다
        assertEquals(Arrays.asList("layout  —  layout(레이아웃)", "grid  —  grid(표)", "tree  —  tree(트리)",
            "button  —  button(버튼)"), ask("<div data-m-type=\"|"));
        assertEquals(Arrays.asList("top  —  위 칸", "bottom  —  아래 칸", "left  —  왼쪽 칸", "right  —  오른쪽 칸"),
            ask("<div data-m-layout-part=\"|"));
        // A long description is cut: the first 59 characters of "value  —  description" plus "…".
        String cut = ask("<div data-m-layout=\"h1:3|").get(0);
        assertEquals("h1:3  —  " + "h1:3(왼쪽 메뉴와 오른쪽 작업 영역 — 메뉴는 전체 너비의 4분의 1, 작업 영역은 4분의 3을 차지한다)"
            .substring(0, 59) + "…", cut);
        // An attribute the catalog does not know yields no values.
        assertEquals(0, ask("<div data-m-type=\"grid\" title=\"|").size());
    }

    @Test
    public void skeletons() {
        // "m" after '>' is outside any tag, so all five skeletons are offered by name.
        assertEquals(Arrays.asList("mlayout", "mpart", "mgrid", "mtree", "mbutton"), names(ask("<p>m|")));
        // "MG" matches mgrid regardless of case.
        ask("<body>\n    <p></p>\n    MG|");
        // The skeleton replaces the typed prefix, indents its closing tag to the line's four
        // spaces, and leaves the caret inside data-m-label.
        assertEquals("<body>\n    <p></p>\n    <div data-m-type=\"grid\" data-m-label=\"|\" data-m-src=\"\">\n    </div>",
            apply("mgrid"));
        // 태그 밖이 아니면, 또는 m 으로 시작하지 않으면 골격은 없다
        assertEquals(0, ask("<div mg|").size());
        assertEquals(0, ask("<p>x|").size());
        // Text after the tag name of an end tag still gets skeletons; only mtree matches "mt".
        assertEquals(Arrays.asList("mtree"), names(ask("</div mt|")));
    }

    /**
     * Keeps each display string's first word, the skeleton name.
     */
    private static List<String> names(List<String> display) {
        List<String> out = new ArrayList<>();
        for (String d : display) out.add(d.split(" ")[0]);
        return out;
    }

    @Test
    public void statusRow() {
        // Typing "moca" puts a status row first among the proposals.
        List<String> rows = ask("moca|");
        // The "(번들 사본)" source and the counts come from the bundled catalog: 6 types, 11
        // attributes and 5 skeletons.
        assertEquals("MOCA IntelliSense 0.7.0 · MOCA catalog: (번들 사본) · type 6 · attr 11 · 골격 5", rows.get(0));
        // Applying the status row leaves the text unchanged and the caret where it was.
        assertEquals("moca|", apply("MOCA IntelliSense"));
    }

    @Test
    public void brokenCatalogKeepsTheLastGoodOne() throws Exception {
        // 워크스페이스가 없으니 번들 사본이 로드돼 있다
        assertNull(MocaCatalog.source());
        // parse is private, so it is reached by reflection, and its exception arrives wrapped in
        // InvocationTargetException.
        Method parse = MocaCatalog.class.getDeclaredMethod("parse", String.class);
        parse.setAccessible(true);
        try {
            // The snippets array is cut off, so the text is not valid JSON.
            parse.invoke(null, "{\"components\": {\"x\": {\"types\": [\"x\"]}}, \"snippets\": [");
            fail("broken catalog accepted");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
        // After the failed parse the old catalog still answers: there is no x component, "table"
        // resolves to the grid type, and the five skeletons remain.
        assertNull(MocaCatalog.component("x"));
        assertEquals("grid", MocaCatalog.component("table").type);
        assertEquals(5, MocaCatalog.snippets().size());
    }
}
