/*
 * Configures the two-pane layout from the first two selected collections, rendered through the
 * writer's two-pane page.
 */
package org.renvaren.app.android.scripture.layout;

import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutTwoPaneConfigFragment extends LayoutConfigFragment {

    public static LayoutTwoPaneConfigFragment newInstance() {
        return new LayoutTwoPaneConfigFragment();
    }

    @Override
    public LayoutMode getLayoutMode() {
        return LayoutMode.TWO_PANE;
    }

    @Override
    protected String getHtml(LayoutDisplayWriter writer) {
        return writer.getHtmlForTwoPaneLayoutPage(mSelectedBookCollection1, mSelectedBookCollection2);
    }

    @Override
    protected int getLayoutItemIndexForAddedBookCollection() {
        return 1;
    }
}
