/*
 * Opens PAGE in a stub.Workbench window and inspects the design view's real SWT Browser through
 * JavaScript. It reads the rendered captions and leaves, clicks a box to select source in the
 * editor, drags a splitter to rewrite the layout ratio in the document, and moves the caret to
 * check that the innermost box gets highlighted. Browser updates are asynchronous, so most checks
 * poll with Ui.until.
 */
package kr.co.cyberex.moca.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.browser.Browser;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

import stub.Workbench;

/** 대역 워크벤치의 디자인뷰를 실제 브라우저(WebKitGTK)로 띄워 페이지를 읽고 누른다. */
public class MocaPreviewViewTest {

    /**
     * Two layouts: an h1:3 layout whose second part is a nested v layout with two parts, and a
     * spec-less data-m-type="layout" with parts a and b.
     */
    private static final String PAGE = "<div id=\"main\" data-m-layout=\"h1:3\">\n"
        + "  <div data-m-layout-part=\"menu\"><div data-m-type=\"tree\" id=\"t\"></div></div>\n"
        + "  <div data-m-layout-part=\"work\" data-m-layout=\"v\">\n"
        + "    <div data-m-layout-part=\"list\"><div data-m-type=\"grid\" id=\"g\">rows</div></div>\n"
        + "    <div data-m-layout-part=\"form\"></div>\n"
        + "  </div>\n"
        + "</div>\n"
        + "<div data-m-type=\"layout\"><p data-m-layout-part=\"a\"></p><p data-m-layout-part=\"b\"></p></div>";

    /**
     * Browser.evaluate runs the script as a function body, so each script must "return" its value.
     * The value comes back as a Java String, Double, Boolean or null.
     */
    private static Object js(Browser browser, String script) {
        return browser.evaluate(script);
    }

    /**
     * Joins the text of every caption and leaf box in document order with '|'.
     */
    private static String texts(Browser browser) {
        return (String) js(browser, "return Array.prototype.map.call(document.querySelectorAll('.cap, .leaf'),"
            + " function (e) { return e.textContent; }).join('|')");
    }

    @Test
    public void designViewDrawsClicksDragsAndFollowsTheCaret() throws Exception {
        // page.html is opened second, so it is the active editor the preview shows.
        Workbench wb = Ui.start("other.html", "<p></p>", "page.html", PAGE);
        try {
            Browser browser = Ui.find(wb.shell, Browser.class);
            ITextEditor editor = (ITextEditor) wb.tabs()[1].getData();
            IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
            ITextViewer viewer = (ITextViewer) editor.getSelectionProvider();

            // The page loads asynchronously, so the test waits for the first caption before it
            // compares the whole list.
            assertTrue(Ui.until(() -> texts(browser).startsWith("layout#main")));
            // Order follows the markup: the outer caption with its spec, the tree leaf, the nested
            // layout caption, grid, the empty form part, then the second layout and its two parts.
            assertEquals("layout#main [h1:3]|tree#t|layout [v]|grid#g|칸 form|layout|칸 a|칸 b", texts(browser));
            assertEquals("page.html", js(browser, "return document.getElementById('file').textContent"));
            // The ratios 1 and 3 from h1:3 appear as the flexGrow of the .parts children at
            // indexes 0 and 2.
            assertEquals("1 3", js(browser, "var p = document.querySelector('.parts');"
                + " return p.children[0].style.flexGrow + ' ' + p.children[2].style.flexGrow"));
            // 비율 속성이 없는 레이아웃의 분할선은 끌 수 없다
            assertEquals(1.0, js(browser, "return document.querySelectorAll('.bar.fixed').length"));

            // 상자를 누르면 그 요소의 열린 태그가 에디터에서 선택된다
            js(browser, "document.querySelectorAll('.leaf')[1].click()");
            assertEquals("<div data-m-layout-part=\"list\">", ((ITextSelection) editor.getSelectionProvider()
                .getSelection()).getText());

            // 선택이 남긴 커서 알림(0.5초 뒤)이 끌기 뒤의 트리 갱신을 지우지 않는다
            long later = System.currentTimeMillis() + 300;
            // Used only as a timed event pump; its result is ignored, since the condition turns
            // true after about 300 ms.
            Ui.until(() -> System.currentTimeMillis() > later);

            // 분할선을 오른쪽 끝까지 끌면 두 칸의 합(4)을 지킨 채 3:1 이 된다
            js(browser, "var b = document.querySelector('.bar'), r = b.getBoundingClientRect();"
                + "function m(t, x) { return new MouseEvent(t, {clientX: x, clientY: r.top, bubbles: true}); }"
                + "b.dispatchEvent(m('mousedown', r.left)); document.dispatchEvent(m('mousemove', r.left + 5000));"
                + "document.dispatchEvent(m('mouseup', r.left + 5000));");
            assertTrue(doc.get().startsWith("<div id=\"main\" data-m-layout=\"h3:1\">"));
            assertTrue(Ui.until(() -> texts(browser).startsWith("layout#main [h3:1]|")));

            // 캐럿이 든 가장 안쪽 상자를 강조한다
            viewer.setSelectedRange(doc.get().indexOf("rows"), 0);
            // Exactly one .caret element must exist, and it must be grid#g, the innermost box
            // around the "rows" offset.
            assertTrue(Ui.until(() -> "grid#g".equals(js(browser,
                "var c = document.querySelectorAll('.caret'); return c.length == 1 ? c[0].textContent : null"))));
        } finally {
            wb.shell.dispose();
        }
    }
}
