/*
 * Checks MocaStructure.parse, which turns HTML into a tree of marked nodes with source offsets.
 * The cases cover how an unclosed element is ended by a later end tag or by the end of the text,
 * how script and style bodies are skipped whatever their case, and which marker attributes make a
 * node.
 */
package kr.co.cyberex.moca.eclipse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class MocaStructureTest {

    @Test
    public void laterCloseEndsUnclosedLeaves() {
        // The button is never closed, so the panel's </div> ends it. The grid closes normally, and
        // the last div stays open.
        String html = "<div data-m-type=\"panel\" id=\"p\"><button data-m-type=\"button\">x</div>"
            + "<div data-m-type=\"grid\"></div><div data-m-type=\"open\">";
        List<MocaStructure.Node> roots = MocaStructure.parse(html);
        assertEquals(3, roots.size());
        MocaStructure.Node panel = roots.get(0), button = panel.children.get(0);
        assertEquals(1, panel.children.size());
        // 암묵적으로 닫힌 버튼은 </div> 앞에서, 짝 맞은 div 는 그 뒤에서 끝난다
        assertEquals(html.indexOf("</div>"), button.end);
        assertEquals(html.indexOf("</div>") + 6, panel.end);
        assertEquals("grid", roots.get(1).type);
        // A node left open runs to the end of the text.
        assertEquals(html.length(), roots.get(2).end);
    }

    @Test
    public void rawTextBodiesAreSkipped() {
        // Markup inside script and style bodies is not scanned for markers, and the uppercase
        // SCRIPT tag is still recognised.
        String html = "<SCRIPT>var s = '<div data-m-type=\"grid\">';</script>"
            + "<style>p:after{content:'<b data-m-layout=\"h\">'}</style><div data-m-type=\"tree\"></div>";
        List<MocaStructure.Node> roots = MocaStructure.parse(html);
        assertEquals(1, roots.size());
        assertEquals("tree", roots.get(0).type);

        // 닫히지 않은 script 는 파싱을 끝내고, 열린 마커는 문서 끝까지 간다
        String open = "<div data-m-type=\"panel\"><script><div data-m-type=\"grid\">";
        roots = MocaStructure.parse(open);
        assertEquals(0, roots.get(0).children.size());
        assertEquals(open.length(), roots.get(0).end);
    }

    @Test
    public void markersBecomeComponentsPartsOrNothing() {
        // The tr and td carry data-m-type and even layout attributes, yet make no nodes. The last
        // div also shows that a data-m-src value and a self-closing tree are handled.
        String html = "<table data-m-type=\"grid\"><tr data-m-type=\"tr\" data-m-layout=\"h1\">"
            + "<td data-m-type=\"TD\" data-m-layout-part=\"a\"><span data-m-type=\"label\"></span></td></tr></table>"
            + "<div data-m-layout='v1:1' id=\"m\"><div data-m-layout-part=\"top\">"
            + "<div data-m-type=\"tree\" data-m-src=\"menu/tree.json\"/></div></div>";
        List<MocaStructure.Node> roots = MocaStructure.parse(html);
        // 표 배관 마커(tr·td)는 노드가 아니므로 label 은 grid 의 자식이 된다
        assertEquals("label", roots.get(0).children.get(0).type);
        MocaStructure.Node layout = roots.get(1), part = layout.children.get(0), tree = part.children.get(0);
        // The layout label is the type plus "#id", while its spec goes into detail, not into the
        // label.
        assertEquals("layout#m", layout.label());
        assertEquals("v1:1", layout.detail);
        assertEquals("칸 top", part.label());
        // A part has no detail.
        assertNull(part.detail);
        // The detail keeps only the last path segment of data-m-src.
        assertEquals("tree.json", tree.detail);
        // The self-closing "/>" makes the node end where its open tag ends.
        assertEquals(tree.openEnd, tree.end);
    }
}
