package kr.co.cyberex.moca.eclipse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the component hierarchy from a rendered preview.
 *
 * The preview HTML is regex-tokenized here instead of being parsed as a DOM.
 *
 * Component identity comes from the {@code data-m-type} markers in the preview,
 * and the structure is every marked element nested by raw position. A later
 * closing tag closes its earlier siblings too, so malformed leaf tags such as
 * unclosed {@code <button>} cannot corrupt the tree.
 *
 * Script and style raw-text bodies are skipped so their source text can never
 * surface a component.
 */
public final class MocaStructure {

	private MocaStructure() {
	}

	public static final class Node {

		public final String kind; // "component" | "part"
		public final String type; // component type; null for parts
		public final String id; // authored HTML id, if any
		public final String rawLabel; // authored data-m-label, or null
		public final String layout; // authored data-m-layout, or null
		public final String detail; // raw label, layout, or src file name; null for parts or when none
		public final String part; // authored data-m-layout-part, or null
		public final int openStart; // start of the marker's opening tag
		public final int openEnd; // end of the marker's opening tag
		/** Close of this marker's subtree; set by the tree parse, -1 until then. */
		public int end = -1;
		public final List<Node> children = new ArrayList<>();

		Node(String kind, String type, String id, String rawLabel, String layout, String detail, String part,
				int openStart, int openEnd) {
			this.kind = kind;
			this.type = type;
			this.id = id;
			this.rawLabel = rawLabel;
			this.layout = layout;
			this.detail = detail;
			this.part = part;
			this.openStart = openStart;
			this.openEnd = openEnd;
		}

		/**
		 * Display label: {@code type#id} for components (just {@code type} without
		 * an id), {@code 칸 part} for parts.
		 */
		public String label() {
			if ("part".equals(kind)) {
				return "칸 " + (part == null ? "" : part);
			}
			return type + (id == null ? "" : "#" + id);
		}
	}

	// HTML void elements: never take children.
	static final Set<String> VOID_TAGS = new HashSet<>(Arrays.asList("area", "base", "br", "col", "embed",
			"hr", "img", "input", "link", "meta", "param", "source", "track", "wbr"));

	// marker types that are table/form plumbing, not components
	private static final Set<String> PLUMBING_TYPES = new HashSet<>(
			Arrays.asList("tbody", "tr", "th", "td", "col", "option"));

	// HTML comments, closing tags, and opening tags
	private static final Pattern TOKEN = Pattern.compile(
			"<!--[\\s\\S]*?-->" +
			"|</\\s*([a-zA-Z][\\w:-]*)\\s*>" +
			"|<([a-zA-Z][\\w:-]*)((?:\"[^\"]*\"|'[^']*'|[^>\"'])*?)(/?)>");

	private static String attrOf(String attrs, String name) {
		// Only quoted values are matched, and a value cannot contain either quote character;
		// unquoted values read as absent.
		Matcher m = Pattern.compile("(?<![\\w-])" + name + "\\s*=\\s*([\"'])([^\"']*)\\1",
				Pattern.CASE_INSENSITIVE).matcher(attrs);
		return m.find() ? m.group(2) : null;
	}

	/**
	 * Parses the rendered preview's HTML into the component hierarchy, by raw
	 * position. Returns the top-level components; their children are nested.
	 */
	public static List<Node> parse(String html) {
		List<Node> roots = new ArrayList<Node>();
		List<String> tags = new ArrayList<String>(); // open-element tag names
		List<Node> nodes = new ArrayList<Node>(); // open-element markers (null = plain element)

		Matcher m = TOKEN.matcher(html);
		int pos = 0;
		// Restarting the search at pos lets the raw-text skip below move past script and style
		// bodies.
		while (m.find(pos)) {
			pos = m.end();
			if (m.group().startsWith("<!")) {
				continue; // comment
			}

			if (m.group(1) != null) { // closing tag
				String name = m.group(1).toLowerCase();
				// Searches the open stack from the innermost element. A closing tag with no open
				// match is ignored and changes nothing.
				for (int i = tags.size() - 1; i >= 0; i--) { // a strict parser's implied close
					if (!tags.get(i).equals(name)) {
						continue;
					}
					// Every element opened after the match is closed as well, so an unclosed leaf
					// such as a button cannot keep swallowing later siblings.
					for (int j = tags.size() - 1; j >= i; j--) {
						Node n = nodes.get(j);
						if (n != null) {
							// Only the matched element ends after its closing tag; deeper elements
							// it implicitly closes end where that tag starts.
							n.end = (j == i) ? m.end() : m.start(); // target through its tag, implied before it
						}
					}
					while (tags.size() > i) {
						tags.remove(tags.size() - 1);
						nodes.remove(nodes.size() - 1);
					}
					break;
				}
				continue;
			}

			String name = m.group(2).toLowerCase();
			String attrs = m.group(3) == null ? "" : m.group(3);
			boolean selfClose = "/".equals(m.group(4)) || VOID_TAGS.contains(name);
			if (!selfClose && ("script".equals(name) || "style".equals(name))) {
				// The search for the close is case-insensitive and starts after the opening tag,
				// so tags inside the body are never tokenized.
				int close = html.toLowerCase().indexOf("</" + name, m.end());
				if (close < 0) {
					// An unterminated script or style ends the parse; any markers still open then
					// run to the document end.
					break;
				}
				int gt = html.indexOf('>', close);
				pos = gt < 0 ? html.length() : gt + 1; // skip the raw-text body
				continue;
			}

			Node node = toNode(attrs, m.start(), m.end());
			if (node != null) {
				Node parent = null;
				// The parent is the nearest open marker, not the nearest element, so unmarked
				// wrappers do not appear in the tree.
				for (int i = nodes.size() - 1; i >= 0; i--) {
					if (nodes.get(i) != null) {
						parent = nodes.get(i);
						break;
					}
				}
				(parent == null ? roots : parent.children).add(node);
			}
			if (!selfClose) {
				tags.add(name);
				nodes.add(node);
			} else if (node != null) {
				node.end = node.openEnd; // self-closing: subtree is the tag itself
			}
		}
		for (Node n : nodes) { // still open at the end:
			if (n != null && n.end < 0) { //   truncated — subtree runs to the document end
				n.end = html.length();
			}
		}
		return roots;
	}

	private static Node toNode(String attrs, int openStart, int openEnd) {
		String markerType = attrOf(attrs, "data-m-type");
		String layoutPart = attrOf(attrs, "data-m-layout-part");
		String kind;
		String type = null;
		// A plumbing marker yields no node, even when it also carries a layout or layout-part
		// attribute.
		if (markerType != null && !PLUMBING_TYPES.contains(markerType.toLowerCase())) {
			kind = "component";
			type = markerType;
		} else if (markerType == null && attrOf(attrs, "data-m-layout") != null) {
			kind = "component";
			type = "layout";
		} else if (markerType == null && layoutPart != null) {
			kind = "part";
		} else {
			return null;
		}
		String src = nonEmpty(attrOf(attrs, "data-m-src"));
		String rawLabel = nonEmpty(attrOf(attrs, "data-m-label"));
		String detail = "part".equals(kind) ? null
				: (rawLabel != null ? rawLabel : nonEmpty(attrOf(attrs, "data-m-layout")));
		if (detail == null && src != null && !"part".equals(kind)) {
			// Keeps the file name only, so "pages/main.xml" gives "main.xml". A src with no slash
			// is used whole.
			detail = src.substring(src.lastIndexOf('/') + 1);
		}
		return new Node(kind, type, nonEmpty(attrOf(attrs, "id")), rawLabel,
				nonEmpty(attrOf(attrs, "data-m-layout")), detail, layoutPart, openStart, openEnd);
	}

	private static String nonEmpty(String s) {
		return (s == null || s.isEmpty()) ? null : s;
	}
}
