/*
 * Configures the single-pane layout, which renders only the first selected collection. Taps on the
 * rendered page arrive as link texts made of a prefix and an index into the single-pane selector
 * list. "I-" selects a collection, "M-" asks the listener to show its info, and "R-" removes a
 * user-added collection. refreshSelectedBookCollections makes sure a collection is selected
 * whenever the list is non-empty.
 */
package org.renvaren.app.android.scripture.layout;

import java.util.List;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutSinglePaneConfigFragment extends LayoutConfigFragment {

    public static LayoutSinglePaneConfigFragment newInstance() {
        return new LayoutSinglePaneConfigFragment();
    }

    @Override
    public LayoutMode getLayoutMode() {
        return LayoutMode.SINGLE_PANE;
    }

    @Override
    protected String getHtml(LayoutDisplayWriter writer) {
        return writer.getHtmlForSinglePaneLayoutPage(mSelectedBookCollection1);
    }

    /**
     * Each branch fetches the selector list again, so an index refers to the list as it is now.
     * The "M-" and "R-" branches ignore indexes outside 0 to size - 1; for example, "R-5" on a
     * list of three does nothing.
     */
    @Override
    protected void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        if (linkText.startsWith("I-")) {
            String id = linkText.substring(2);
            int index = StringUtils.getIntFromString(id);
            List<BookCollection> bookCollections = getLibrary().getBookCollectionsForLayoutSelector(LayoutMode.SINGLE_PANE);
            mSelectedBookCollection1 = bookCollections.get(index);
            getListener().onLayoutChangesUpdated();
        }
        else if (linkText.startsWith("M-")) {
            String id = linkText.substring(2);
            int index = StringUtils.getIntFromString(id);
            List<BookCollection> bookCollections = getLibrary().getBookCollectionsForLayoutSelector(LayoutMode.SINGLE_PANE);
            if ((index >= 0) && (index < bookCollections.size())) {
                BookCollection bc = bookCollections.get(index);
                if ((bc != null) && bc.hasYouVersionBibleId()) {
                    getListener().showLayoutBookCollectionInfo(bc);
                }
            }
        }
        else if (linkText.startsWith("R-")) {
            String id = linkText.substring(2);
            int index = StringUtils.getIntFromString(id);
            List<BookCollection> bookCollections = getLibrary().getBookCollectionsForLayoutSelector(LayoutMode.SINGLE_PANE);
            if ((index >= 0) && (index < bookCollections.size())) {
                BookCollection bc = bookCollections.get(index);
                // Removal goes ahead only when the collection passes hasYouVersionBibleId and the
                // data manager reports success. If the removed collection was selected, the
                // selection is cleared. The listener is told next, and onBookCollectionsChanged
                // runs after that.
                if ((bc != null) && bc.hasYouVersionBibleId() && getReaderDataManager().removeUserAddedYouVersionBookCollection(bc)) {
                    if (bc == mSelectedBookCollection1) {
                        mSelectedBookCollection1 = null;
                    }
                    getListener().onLayoutBookCollectionRemoved(bc);
                    onBookCollectionsChanged();
                }
            }
        }
    }

    @Override
    protected void refreshSelectedBookCollections() {

        super.refreshSelectedBookCollections();

        if (mSelectedBookCollection1 == null) {
            // There needs to be a selected BookCollection.
            List<BookCollection> bookCollections = getLibrary().getBookCollectionsForLayoutSelector(LayoutMode.SINGLE_PANE);
            // With an empty list the selection stays null.
            if (!bookCollections.isEmpty()) {
                mSelectedBookCollection1 = bookCollections.get(0);
            }
        }
    }
}
