/*
 * Supplies the data-m-* attributes, attribute values and snippets of each MOCA component type from
 * a JSON catalog. Every public accessor is synchronized and calls `ensure` first, which uses the
 * first readable `REL` path in the open workspace projects and re-reads it only when its path or
 * modification time changes. When no workspace file has ever loaded, it reads a classpath copy
 * instead. `parse` builds new collections locally and assigns them to the static fields, using
 * `collect` and `parseValues` to flatten attribute groups and value lists. Accessors return those
 * internal objects themselves, and a reload assigns fresh ones rather than altering the old.
 */
package kr.co.cyberex.moca.eclipse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * MOCA 카탈로그(moca-catalog.json)를 로드해 컴포넌트별 속성·속성값을 제공한다.
 *
 * <p>소스: 워크스페이스의 vendor/moca/docs/moca-catalog.json → 번들 사본(resources/…) 폴백.
 * 파일의 수정 시각이 바뀌면 다시 읽는다. 외부 의존성 없음.
 */
public final class MocaCatalog {

    /**
     * One catalog component. Several type names can map to the same instance, and the keys in
     * `attrs` and `values` are lowercased.
     */
    public static final class Component {
        public final String type;
        public final String desc;
        public final Map<String, String> attrs = new LinkedHashMap<>(); /* attr → desc */
        public final Map<String, List<String[]>> values = new LinkedHashMap<>(); /* attr → [value,label] */

        Component(String type, String desc) {
            this.type = type;
            this.desc = desc;
        }
    }

    public static final class Snippet {
        public final String name;
        public final String type;
        public final String desc;
        public final String body;

        Snippet(String name, String type, String desc, String body) {
            this.name = name;
            this.type = type;
            this.desc = desc;
            this.body = body;
        }
    }

    /**
     * Within each project the paths are tried in this order, and the first readable file in the
     * first matching project wins.
     */
    private static final String[] REL = {
        "src/main/webapp/vendor/moca/docs/moca-catalog.json",
        "vendor/moca/docs/moca-catalog.json",
    };

    /**
     * `loadedFrom` is null when the classpath copy is in use.
     */
    private static Path loadedFrom;
    /**
     * A value of -1 means nothing has loaded yet, and 0 marks the classpath copy; `ensure` turns
     * to the classpath copy only while the value is -1.
     */
    private static long loadedStamp = -1L;
    /**
     * Keyed by each name in a component's "types" list, not by the component's own key.
     */
    private static Map<String, Component> byType = new LinkedHashMap<>();
    private static Map<String, String> allAttrs = new LinkedHashMap<>();
    private static List<Snippet> snippets = new ArrayList<>();

    private MocaCatalog() {}

    public static synchronized Component component(String type) {
        ensure();
        return type == null ? null : byType.get(type);
    }

    /** 카탈로그가 아는 모든 data-m-* 속성. */
    public static synchronized Map<String, String> allAttributes() {
        ensure();
        return allAttrs;
    }

    /** 카탈로그가 정의한 코드 조각 전체. */
    public static synchronized List<Snippet> snippets() {
        ensure();
        return snippets;
    }

    /**
     * 속성값 후보. 컴포넌트 한정이 우선이고, 비면(폴백) 카탈로그 전체에서 그 속성값을 모은다.
     * 반환: [value, label] 쌍.
     */
    public static synchronized List<String[]> valuesFor(String type, String attr) {
        ensure();
        if (type != null) {
            // A component-specific list is returned as is; an unknown type or a missing attribute
            // falls through to the catalog-wide merge.
            Component c = byType.get(type);
            if (c != null) {
                List<String[]> v = c.values.get(attr);
                if (v != null) return v;
            }
        }
        List<String[]> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Component c : byType.values()) {
            List<String[]> v = c.values.get(attr);
            if (v == null) continue;
            // Deduplicates by value only, so if two components offer "left" with different labels,
            // the pair from the component met first in catalog order is kept.
            for (String[] p : v) if (seen.add(p[0])) out.add(p);
        }
        return out;
    }

    /** 현재 로드된 소스(진단용; 번들 사본이면 null). */
    public static synchronized Path source() {
        ensure();
        return loadedFrom;
    }

    private static void ensure() {
        Path f = find();
        try {
            if (f != null) {
                long stamp = Files.getLastModifiedTime(f).toMillis();
                // An unchanged file is neither re-read nor re-parsed.
                if (f.equals(loadedFrom) && stamp == loadedStamp) return;
                String json = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                // If parsing throws, the old data stays and the stamp is not recorded, so the next
                // call reads the file again.
                parse(json);
                loadedFrom = f;
                loadedStamp = stamp;
                return;
            }
        } catch (Exception e) {
            /* 파일 문제는 폴백으로 */
        }
        // If a workspace file was loaded earlier and later disappears, its old data is kept. If
        // the classpath resource is missing, the stamp stays -1 and the copy is looked up again on
        // every call.
        if (loadedStamp == -1L) bundled();
    }

    private static Path find() {
        try {
            // Catching `Throwable` makes any failure to reach the workspace yield null, which
            // leads to the classpath fallback.
            IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
            for (IProject p : projects) {
                // Closed projects and projects with no local location are skipped.
                if (!p.isOpen() || p.getLocation() == null) continue;
                Path root = p.getLocation().toFile().toPath();
                for (String r : REL) {
                    Path cand = root.resolve(r);
                    if (Files.isReadable(cand)) return cand;
                }
            }
        } catch (Throwable t) {
            /* 워크스페이스 접근 불가 시 폴백 */
        }
        return null;
    }

    private static void bundled() {
        try {
            URL url = MocaCatalog.class.getClassLoader().getResource("resources/moca-catalog.json");
            if (url == null) return;
            try (InputStream in = url.openStream()) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                parse(json);
                loadedFrom = null;
                // Setting the stamp to 0 keeps `ensure` from reloading the classpath copy, while a
                // later workspace file can still replace it.
                loadedStamp = 0L;
            }
        } catch (IOException e) {
            /* 없으면 빈 카탈로그 */
        }
    }

    @SuppressWarnings("unchecked")
    private static void parse(String json) {
        // Results are built in locals and assigned only after the components loop, so a parse that
        // throws leaves the previous catalog in place.
        Map<String, Component> types = new LinkedHashMap<>();
        Map<String, String> attrs = new LinkedHashMap<>();
        Map<String, Object> root = Json.obj(Json.parse(json));
        Map<String, Object> comps = Json.obj(root.get("components"));

        for (Map.Entry<String, Object> e : comps.entrySet()) {
            Map<String, Object> m = Json.obj(e.getValue());
            String desc = Json.str(m.get("desc"));
            Component c = new Component(e.getKey(), desc == null ? "" : desc);
            collect(m.get("attrs"), m.get("attrValues"), c, attrs);
            // Events share the attribute maps; because `collect` uses `putIfAbsent`, a key already
            // taken from "attrs" keeps its description.
            collect(m.get("events"), null, c, attrs);
            Object typesNode = m.get("types");
            if (typesNode instanceof List) {
                for (Object t : (List<Object>) typesNode) {
                    String tn = Json.str(t);
                    // A later component that lists the same type name replaces the earlier
                    // mapping. A component with no "types" list is unreachable through `component`
                    // and through the `valuesFor` merge.
                    if (tn != null) types.put(tn, c);
                }
            }
        }
        byType = types;
        allAttrs = attrs;

        List<Snippet> snips = new ArrayList<>();
        Object snipNode = root.get("snippets");
        if (snipNode instanceof List) {
            for (Object so : (List<Object>) snipNode) {
                Map<String, Object> sm = Json.obj(so);
                String name = Json.str(sm.get("name"));
                String body = Json.str(sm.get("body"));
                // A snippet without a name or a body is dropped; desc defaults to empty, and type
                // may stay null.
                if (name == null || body == null) continue; /* name·body 없는 항목은 건너뜀 */
                String desc = Json.str(sm.get("desc"));
                snips.add(new Snippet(name, Json.str(sm.get("type")), desc == null ? "" : desc, body));
            }
        }
        snippets = snips;
    }

    /** attrs(속성 맵)에서 data-m-* 속성을 모은다. 중첩 객체는 재귀 수집. */
    private static void collect(Object attrsNode, Object attrValuesNode,
            Component target, Map<String, String> sharedAttrs) {
        // Value lists are matched to attributes by the same key as the attrs entry; in a recursive
        // call, `av` is that group's nested value node.
        Map<String, Object> av = Json.obj(attrValuesNode);
        for (Map.Entry<String, Object> ae : Json.obj(attrsNode).entrySet()) {
            Map<String, Object> am = Json.obj(ae.getValue());
            String key = Json.str(am.get("attr"));
            if (key == null) {
                /* attr 가 없는 묶음 — 내부로 재귀 */
                if (!am.isEmpty()) collect(am, av.get(ae.getKey()), target, sharedAttrs);
                continue;
            }
            // The prefix check ignores case, and every key is stored lowercased.
            if (!key.toLowerCase().startsWith("data-m-")) continue;
            String d = Json.str(am.get("desc"));
            // The first occurrence wins in both maps; in the shared map this holds even when the
            // first description is empty.
            target.attrs.putIfAbsent(key.toLowerCase(), d == null ? "" : d);
            if (d != null && !d.isEmpty()) sharedAttrs.putIfAbsent(key.toLowerCase(), d);
            else sharedAttrs.putIfAbsent(key.toLowerCase(), "");
            List<String[]> values = parseValues(av.get(ae.getKey()));
            // Empty value lists are not stored, so `valuesFor` falls back to the catalog-wide
            // merge for them.
            if (!values.isEmpty()) target.values.putIfAbsent(key.toLowerCase(), values);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String[]> parseValues(Object node) {
        List<String[]> out = new ArrayList<>();
        if (node instanceof List) {
            for (Object en : (List<Object>) node) {
                String e = Json.str(en);
                if (e == null) continue;
                int p = e.indexOf('(');
                // For example, "center (middle)" has '(' at 7 and yields the pair ["center",
                // "center (middle)"]. An entry that starts with '(' keeps the whole string and
                // then fails the pattern.
                String v = (p > 0 ? e.substring(0, p) : e).trim();
                // Only single tokens made of letters, digits and _ . / : - are kept; "two words"
                // is dropped.
                if (v.matches("[A-Za-z0-9_./:-]+")) out.add(new String[] {v, e});
            }
        } else {
            for (Map.Entry<String, Object> ve : Json.obj(node).entrySet()) {
                Object vo = ve.getValue();
                if (vo instanceof String) {
                    out.add(new String[] {ve.getKey(), (String) vo});
                } else {
                    Map<String, Object> vm = Json.obj(vo);
                    // In the object form a nested map supplies its own "value", and its map key is
                    // ignored.
                    String vv = Json.str(vm.get("value"));
                    if (vv != null) {
                        String vd = Json.str(vm.get("desc"));
                        out.add(new String[] {vv, vd == null ? "" : vd});
                    }
                }
            }
        }
        return out;
    }

    /** 진단: 소스 + 카운트. */
    public static synchronized String status() {
        ensure();
        return "MOCA catalog: " + (loadedFrom == null ? "(번들 사본)" : loadedFrom.toString())
            + " · type " + byType.size() + " · attr " + allAttrs.size()
            + " · 골격 " + snippets.size();
    }
}
