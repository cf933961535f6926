/*
 * Settings page for the single-pane layout. Its HTML comes from the writer with no collections
 * passed in. A tapped link named "I-" plus a number takes that entry from the library's
 * single-pane collection list and stores it in the first selected-collection field.
 */
package org.renvaren.app.android.scripture.layout;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutSinglePaneConfigFragment extends LayoutConfigFragment {
    public static LayoutSinglePaneConfigFragment newInstance() {
        return (new LayoutSinglePaneConfigFragment());
    }

    @Override
    public LayoutMode getLayoutMode() {
        return (LayoutMode.SINGLE_PANE);
    }

    @Override
    protected String getHtml(LayoutDisplayWriter writer) {
        return (writer.getHtmlForSinglePaneLayoutPage());
    }

    @Override
    protected void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);

        // For example, "I-2" stores the third collection in the list.
        if (linkText.startsWith("I-")) {
            String id = linkText.substring(2);

            int index = StringUtils.getIntFromString(id);

            // The list is fetched again on each tap, so the index assumes it is in the same order
            // as the page that was rendered.
            List<BookCollection> bookCollections = getLibrary().getBookCollectionsForLayoutSelector(LayoutMode.SINGLE_PANE);
            mSelectedBookCollection1 = bookCollections.get(index);
        }
    }
}
