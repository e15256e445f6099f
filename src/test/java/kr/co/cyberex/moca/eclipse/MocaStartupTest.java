/*
 * Checks that starting the plugin puts its proposal category at the head of WTP's HTML
 * content-assist sort order, and that later startups leave an existing order alone.
 */
package kr.co.cyberex.moca.eclipse;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.junit.Test;

public class MocaStartupTest {

    /**
     * The value is a list of category ids separated by '\0'.
     */
    private static final String KEY = "html_content_assist_default_page_sort_order";
    private static final String CATEGORY = "kr.co.cyberex.moca.eclipse.category";

    @Test
    public void startPutsTheCategoryFirstOnce() throws Exception {
        IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("org.eclipse.wst.html.ui");
        // Clearing the key forces the first start to write the full default order with the
        // plugin's category in front.
        prefs.remove(KEY);
        Ui.start().shell.dispose();
        String order = prefs.get(KEY, null);
        assertEquals(CATEGORY + "\0org.eclipse.wst.html.ui.proposalCategory.htmlTags\0"
            + "org.eclipse.wst.html.ui.proposalCategory.generic\0"
            + "org.eclipse.wst.css.ui.proposalCategory.css\0"
            + "org.eclipse.wst.html.ui.proposalCategory.htmlTemplates\0"
            + "org.eclipse.wst.css.ui.proposalCategory.cssTemplates", order);

        // A second earlyStartup on the value it just wrote must not change it, for example by
        // adding the category a second time.
        new MocaStartup().earlyStartup();
        assertEquals(order, prefs.get(KEY, null));

        // 사용자가 이미 자리를 정했으면 그대로 둔다
        prefs.put(KEY, "a\0" + CATEGORY + "\0b");
        new MocaStartup().earlyStartup();
        assertEquals("a\0" + CATEGORY + "\0b", prefs.get(KEY, null));
    }
}
