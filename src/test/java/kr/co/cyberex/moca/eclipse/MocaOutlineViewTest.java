/*
 * Drives the outline view inside a stub.Workbench window with two HTML tabs. It flattens the SWT
 * tree into a bracket string and checks that the tree follows tab activation, that picking a node
 * selects its open tag in that editor, that typing shows up only after a delay, and that closing
 * tabs falls back to the remaining editor and then to an empty tree.
 */
package kr.co.cyberex.moca.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

import stub.Workbench;

public class MocaOutlineViewTest {

    /**
     * Renders every root as "[text children…]". A panel holding one grid reads
     * "[panel#p[grid#g]]".
     */
    private static String labels(Tree tree) {
        StringBuilder b = new StringBuilder();
        for (TreeItem i : tree.getItems()) append(i, b);
        return b.toString();
    }

    private static void append(TreeItem item, StringBuilder b) {
        b.append('[').append(item.getText());
        for (TreeItem c : item.getItems()) append(c, b);
        b.append(']');
    }

    @Test
    public void outlineFollowsTheActiveEditor() throws Exception {
        String a = "<div data-m-type=\"panel\" id=\"p\">\n  <div data-m-type=\"grid\" id=\"g\"></div>\n</div>";
        // Each opened tab is selected in turn, so b.html, opened last, is the active one when the
        // first assertion runs.
        Workbench wb = Ui.start("a.html", a, "b.html", "<div data-m-layout=\"h1:1\"><p data-m-layout-part=\"x\"></p></div>");
        try {
            Tree tree = Ui.find(wb.shell, Tree.class);
            assertEquals("[layout  h1:1[칸 x]]", labels(tree));

            // 다른 에디터를 활성화하면 그 문서의 트리로 바뀐다
            wb.select(wb.tabs()[0]);
            assertEquals("[panel#p[grid#g]]", labels(tree));

            // 노드를 고르면 그 열린 태그가 에디터에서 선택된다
            TreeItem grid = tree.getItem(0).getItem(0);
            // Tree.setSelection sends no SWT event, so the test fires a Selection event by hand,
            // with the item set, to reach the view's listener.
            tree.setSelection(grid);
            Event click = new Event();
            click.item = grid;
            tree.notifyListeners(SWT.Selection, click);
            ITextEditor editor = (ITextEditor) wb.tabs()[0].getData();
            ITextSelection sel = (ITextSelection) editor.getSelectionProvider().getSelection();
            assertEquals("<div data-m-type=\"grid\" id=\"g\">", sel.getText());

            // 편집은 디바운스 뒤에 반영된다
            editor.getDocumentProvider().getDocument(null).replace(a.indexOf("grid"), 4, "tree");
            // Right after the edit the tree still shows grid. Ui.until then pumps events for up to
            // 10 seconds until "tree" appears.
            assertEquals("[panel#p[grid#g]]", labels(tree));
            assertTrue(Ui.until(() -> labels(tree).equals("[panel#p[tree#g]]")));

            // 닫으면 남은 에디터로, 마지막까지 닫으면 빈 트리
            wb.close(wb.tabs()[0]);
            // Closing a.html leaves b.html as the only tab, so its layout tree comes back.
            assertEquals("[layout  h1:1[칸 x]]", labels(tree));
            wb.close(wb.tabs()[0]);
            assertEquals(0, tree.getItemCount());
        } finally {
            wb.shell.dispose();
        }
    }
}
