/*
 * Checks MocaLayoutTree.rootsJson by reading its JSON back through Json. Each root describes one
 * layout: its direction, one ratio token per part, the character range of its spec attribute, a
 * label, and child nodes with their kind, type, label and source range. Numbers arrive as Double,
 * so offsets are narrowed with intValue or compared as doubles.
 */
package kr.co.cyberex.moca.eclipse;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MocaLayoutTreeTest {

    /**
     * Gives the top-level layout nodes as plain maps and lists, taken from the "roots" key.
     */
    private static List<Object> roots(String html) {
        return (List<Object>) Json.obj(Json.parse(MocaLayoutTree.rootsJson(html))).get("roots");
    }

    /**
     * Wraps content in a layout part named p, so each call adds exactly one part to the enclosing
     * layout.
     */
    private static String part(String inner) {
        return "<div data-m-layout-part=\"p\">" + inner + "</div>";
    }

    @Test
    public void tokensFollowTheParts() {
        // The token list always has one entry per part. In "v2::5" with three parts, the empty
        // middle token becomes "1", giving 2,1,5. In "3:1:7" with only two parts, the 7 is
        // dropped. A data-m-type="layout" div with no spec gets a single "1".
        List<Object> roots = roots("<div data-m-layout=\"v2::5\">" + part("") + part("") + part("") + "</div>"
            + "<div data-m-layout=\"3:1:7\">" + part("") + part("") + "</div>"
            + "<div data-m-type=\"layout\">" + part("") + "</div>");
        Map<String, Object> a = Json.obj(roots.get(0)), b = Json.obj(roots.get(1)), c = Json.obj(roots.get(2));
        assertEquals(Arrays.asList("2", "1", "5"), a.get("tokens"));
        // No direction letter is given in "3:1:7", yet the direction still reads "v".
        assertEquals("v", b.get("dir"));
        assertEquals(Arrays.asList("3", "1"), b.get("tokens"));
        assertEquals(Arrays.asList("1"), c.get("tokens"));
    }

    @Test
    public void specOffsetsCoverTheAttributeValue() {
        // Spaces around '=' and single quotes must not move the range. specStart and specEnd must
        // slice exactly h1:2 out of the html.
        String html = "<body><div id=\"x\" data-m-layout = 'h1:2'>" + part("") + part("") + "</div>"
            + "<div data-m-type=\"layout\" data-m-label=\"m\">" + part("") + "</div></body>";
        List<Object> roots = roots(html);
        Map<String, Object> h = Json.obj(roots.get(0)), none = Json.obj(roots.get(1));
        int start = ((Double) h.get("specStart")).intValue(), end = ((Double) h.get("specEnd")).intValue();
        assertEquals("h1:2", html.substring(start, end));
        assertEquals("h", h.get("dir"));
        // The label joins the type, "#" plus the id, and the spec in brackets.
        assertEquals("layout#x [h1:2]", h.get("label"));
        // 속성이 없으면 빈 구간이 열린 태그 끝에 놓인다
        int openEnd = html.indexOf("<div data-m-layout-part", html.indexOf("data-m-type=\"layout\""));
        assertEquals((double) openEnd, none.get("specStart"));
        assertEquals((double) openEnd, none.get("specEnd"));
        assertEquals("", none.get("spec"));
    }

    @Test
    public void leavesNestAndLabel() {
        // The first part holds four typed leaves and the second is itself a layout. The third
        // child is a typed element that is also a part and has a data-m-label.
        String html = "<div data-m-layout=\"h1:1:1\">"
            + part("<i data-m-type=\"a\"></i><i data-m-type=\"b\" id=\"x\"></i><i data-m-type=\"c\"></i><i data-m-type=\"d\"></i>")
            + "<div data-m-layout-part=\"q\" data-m-layout=\"v\">" + part("") + "</div>"
            + "<span data-m-type=\"Grid\" data-m-layout-part=\"r\" data-m-label=\"목록\"></span></div>";
        List<Object> children = (List<Object>) Json.obj(roots(html).get(0)).get("children");
        Map<String, Object> first = Json.obj(children.get(0)), nested = Json.obj(children.get(1)),
            grid = Json.obj(children.get(2));
        // Of the four leaves only a, b and c reach the label; they are joined by " · ", and b
        // carries its id.
        assertEquals("a · b#x · c", first.get("label"));
        assertEquals("split", nested.get("kind"));
        // A part with no typed children is labelled with "칸" and its part name.
        assertEquals("칸 p", Json.obj(((List<Object>) nested.get("children")).get(0)).get("label"));
        assertEquals("grid", grid.get("type"));
        // The type is lowercased in "type", while the label keeps the original case and puts
        // data-m-label in parentheses.
        assertEquals("Grid (목록)", grid.get("label"));
        Map<String, Object> range = Json.obj(grid.get("range"));
        // The grid's range ends right after its </span>, which is just before the outer layout's
        // closing </div>.
        assertEquals(html.length() - "</div>".length(), ((Double) range.get("end")).intValue());
    }
}
