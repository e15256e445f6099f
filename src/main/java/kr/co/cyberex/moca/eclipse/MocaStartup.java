/*
 * At workbench startup, puts this plugin's proposal category first in the WTP HTML content-assist
 * default page order held in instance preferences. If the stored order already names the category,
 * it is left unchanged.
 */
package kr.co.cyberex.moca.eclipse;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.IStartup;

/**
 * WTP HTML 콘텐츠 어시스트의 기본 페이지 정렬 순서 맨 앞에 MOCA 카테고리를 넣는다.
 * 이미 들어 있으면 건드리지 않는다.
 */
public class MocaStartup implements IStartup {

    private static final String CATEGORY = "kr.co.cyberex.moca.eclipse.category";
    private static final String NODE = "org.eclipse.wst.html.ui";
    private static final String KEY_ORDER = "html_content_assist_default_page_sort_order";
    /**
     * Entries are separated by NUL characters. This order is used when the preference has never
     * been set.
     */
    private static final String WTP_DEFAULT_ORDER =
        "org.eclipse.wst.html.ui.proposalCategory.htmlTags\0"
      + "org.eclipse.wst.html.ui.proposalCategory.generic\0"
      + "org.eclipse.wst.css.ui.proposalCategory.css\0"
      + "org.eclipse.wst.html.ui.proposalCategory.htmlTemplates\0"
      + "org.eclipse.wst.css.ui.proposalCategory.cssTemplates";

    @Override
    public void earlyStartup() {
        try {
            IEclipsePreferences settings = InstanceScope.INSTANCE.getNode(NODE);
            String current = settings.get(KEY_ORDER, WTP_DEFAULT_ORDER);
            if (current.contains(CATEGORY)) {
                return;
            }
            // Prepending makes the category first, and flush writes it out. Any failure is
            // ignored, so startup continues.
            settings.put(KEY_ORDER, CATEGORY + "\0" + current);
            settings.flush();
        } catch (Throwable ignored) {
        }
    }
}
