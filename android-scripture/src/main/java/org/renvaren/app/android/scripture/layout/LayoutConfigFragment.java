/*
 * Base fragment that lets the user choose which book collections fill up to three slots of a
 * layout mode, shown as an HTML page in a web viewer. Subclasses supply the mode and build the
 * page from a LayoutDisplayWriter. displayContent fills the slots from the saved layout config on
 * first use, snapshots their ids once and reloads the page. An I-n link asks the activity's
 * listener to show a selector for slot n. The chosen collection returns through
 * onBookCollectionSelected, which lets the library adjust the other slots before redrawing. save
 * writes the non-null slots back to the config, and hasSelectedBookCollectionChanges compares the
 * current ids with the snapshot.
 */
package org.renvaren.app.android.scripture.layout;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.android.common.components.WebViewer;
import org.renvaren.app.android.scripture.fragment.BaseViewerFragment;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.config.LayoutConfig;
import org.renvaren.app.lib.scripture.config.LayoutItem;
import org.renvaren.app.lib.scripture.config.LayoutItems;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public abstract class LayoutConfigFragment extends BaseViewerFragment {
    /**
     * Slots 0, 1 and 2 in this order; null means an empty slot.
     */
    protected BookCollection mSelectedBookCollection1;
    protected BookCollection mSelectedBookCollection2;
    protected BookCollection mSelectedBookCollection3;
    /**
     * Set in onAttach; stays null if the context is not an Activity.
     */
    private LayoutFragment.OnLayoutListener mListener;
    /**
     * Ids of the three slots from the first initialisation, with "" for empty slots; the baseline
     * for hasSelectedBookCollectionChanges.
     */
    private List<String> mInitialSelectedBookCollectionIds;

    protected LayoutConfig getLayoutConfig() {
        return getLibrary().getConfig().getLayoutsConfig().getLayoutConfig(getLayoutMode());
    }

    protected abstract LayoutMode getLayoutMode();

    protected abstract String getHtml(LayoutDisplayWriter layoutDisplayWriter);

    /**
     * Runs again after every selection change; slot setup and the id snapshot act only the first
     * time, so later calls just rebuild and reload the HTML.
     */
    @Override
    protected void displayContent() {
        WebViewer viewer = getViewer();
        viewer.enableJavaScript();
        viewer.disableLongClickTextSelection();
        initSelectedBookCollections();
        initInitialSelectedBookCollections();

        LayoutDisplayWriter layoutDisplayWriter = createWriter();

        String html = getHtml(layoutDisplayWriter);
        getViewer().loadHtml(html);
    }

    private LayoutDisplayWriter createWriter() {
        // Each call sets a new callback on the writer, so fileExists answers from the app assets.
        LayoutDisplayWriter layoutDisplayWriter = getReaderDataManager().getLayoutDisplayWriter();
        LayoutDisplayWriter.LayoutDisplayCallback callback = new LayoutDisplayWriter.LayoutDisplayCallback() {
            @Override
            public boolean fileExists(String filename) {
                return getAppApplication().isFileInAssets(filename);
            }
        };
        layoutDisplayWriter.setCallback(callback);
        return layoutDisplayWriter;
    }

    /**
     * After the path is removed, a link such as I-1 gives id 1 and opens the selector for slot 1
     * with mSelectedBookCollection2; other links are ignored.
     */
    protected void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        if (linkText.startsWith("I-")) {
            String id = linkText.substring(2);
            int index = StringUtils.getIntFromString(id);
            BookCollection selectedBookCollection = getSelectedBookCollection(index);
            getListener().showLayoutBookCollectionSelector(getLayoutMode(), index, selectedBookCollection);
        }
    }

    /**
     * Indexes outside 0 to 2 return null.
     */
    private BookCollection getSelectedBookCollection(int index) {
        BookCollection bc = null;
        switch (index) {
            case 0:
                bc = mSelectedBookCollection1;
                break;
            case 1:
                bc = mSelectedBookCollection2;
                break;
            case 2:
                bc = mSelectedBookCollection3;
                break;
        }
        return bc;
    }

    /**
     * Any index other than 0 or 1 sets slot three. The library then adjusts the other slots, the
     * page is redrawn and the listener is told about the change.
     */
    public void onBookCollectionSelected(int layoutItemIndex, BookCollection bc) {
        if (layoutItemIndex == 0) {
            mSelectedBookCollection1 = bc;
            updateOtherSelectors(0);
        }
        else if (layoutItemIndex == 1) {
            mSelectedBookCollection2 = bc;
            updateOtherSelectors(1);
        }
        else {
            mSelectedBookCollection3 = bc;
            updateOtherSelectors(2);
        }
        displayContent();
        getListener().onLayoutChangesUpdated();
    }

    /**
     * Runs only while slot one is null. Each slot with a matching config item is filled by id, and
     * slots beyond the config's size are left as they are. An empty config leaves slot one null,
     * so the next call tries again.
     */
    protected void initSelectedBookCollections() {
        // Initialize when not yet initialized.
        LayoutItems layoutItems = getLayoutConfig().getItems();
        if (mSelectedBookCollection1 == null) {
            if (!layoutItems.isEmpty()) {
                LayoutItem layoutItem = layoutItems.get(0);
                mSelectedBookCollection1 = getLibrary().getBookCollection(layoutItem.getBookCollectionId());
            }

            if (layoutItems.size() > 1) {
                LayoutItem layoutItem = layoutItems.get(1);
                mSelectedBookCollection2 = getLibrary().getBookCollection(layoutItem.getBookCollectionId());
            }
            if (layoutItems.size() > 2) {
                LayoutItem layoutItem = layoutItems.get(2);
                mSelectedBookCollection3 = getLibrary().getBookCollection(layoutItem.getBookCollectionId());
            }
        }
    }

    public void onBookCollectionsChanged() {
        // Update any of the book collections that are currently set as selected (to possibly updated versions).
        refreshSelectedBookCollections();
        // displayContent uses the viewer, so the page is redrawn only when one exists.
        if (hasViewer()) {
            displayContent();
        }
    }

    protected void refreshSelectedBookCollections() {
        mSelectedBookCollection1 = getUpdatedBookCollection(mSelectedBookCollection1);
        mSelectedBookCollection2 = getUpdatedBookCollection(mSelectedBookCollection2);
        mSelectedBookCollection3 = getUpdatedBookCollection(mSelectedBookCollection3);
    }

    /**
     * Null collections and those without an id are returned unchanged; the others are replaced by
     * whatever the library returns for that id.
     */
    private BookCollection getUpdatedBookCollection(BookCollection bc) {
        BookCollection result = bc;
        if (bc != null && bc.hasId()) {
            result =  getLibrary().getBookCollection(bc.getId());
        }
        return result;
    }

    /**
     * Unlike onBookCollectionSelected, this does not notify the listener.
     */
    public void selectAddedBookCollection(BookCollection bc) {
        //Select the latest one added
        if (bc != null) {

            int layoutItemIndex = getLayoutItemIndexForAddedBookCollection();
            if (layoutItemIndex == 0) {
                mSelectedBookCollection1 = bc;
            } else if (layoutItemIndex == 1) {
                mSelectedBookCollection2 = bc;
            } else {
                mSelectedBookCollection3 = bc;
            }
            updateOtherSelectors(layoutItemIndex); // update the other selectors
            displayContent();
        }
    }

    /**
     * Subclasses can override this to choose the slot; the default is slot 0.
     */
    protected int getLayoutItemIndexForAddedBookCollection() {
        return 0;
    }

    /**
     * The library may edit the array in place. When it returns true, non-null entries are copied
     * back for each slot except the changed one, so it can fill or replace slots but not clear
     * them. For example, with 0 changed and [A, null, C2], slot three becomes C2 and slot two
     * keeps its value.
     */
    protected void updateOtherSelectors(int collectionChanged) {
        BookCollection[] bookCollections = { mSelectedBookCollection1, mSelectedBookCollection2, mSelectedBookCollection3 };
        if (getLibrary().updateOtherBookCollectionsForLayout(bookCollections, collectionChanged)) {
            if (collectionChanged != 0 && bookCollections[0] != null) {
                mSelectedBookCollection1 =  bookCollections[0];
            }
            if (collectionChanged != 1 && bookCollections[1] != null) {
                mSelectedBookCollection2 =  bookCollections[1];
            }
            if (collectionChanged != 2 && bookCollections[2] != null) {
                mSelectedBookCollection3 =  bookCollections[2];
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                mListener = (LayoutFragment.OnLayoutListener) activity;
            }
            catch (ClassCastException e) {
                // Rethrown with a message naming the activity, which must implement
                // OnLayoutListener.
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
        }
    }

    protected LayoutFragment.OnLayoutListener getListener() {
        return mListener;
    }

    /**
     * Clears the items, then adds the ids of non-null slots in order, so an empty second slot
     * moves slot three to position two.
     */
    public void save() {
        LayoutConfig lc = getLayoutConfig();
        lc.getItems().clear();
        if (mSelectedBookCollection1 != null) {
            lc.getItems().add(mSelectedBookCollection1.getId());
        }
        if (mSelectedBookCollection2 != null) {
            lc.getItems().add(mSelectedBookCollection2.getId());
        }
        if (mSelectedBookCollection3 != null) {
            lc.getItems().add(mSelectedBookCollection3.getId());
        }
    }

    /**
     * Runs the same setup as displayContent so this works before the page is shown; if the
     * snapshot is taken here, it equals the current ids and the result is false.
     */
    public boolean hasSelectedBookCollectionChanges() {
        initSelectedBookCollections();
        initInitialSelectedBookCollections();
        return !mInitialSelectedBookCollectionIds.equals(getSelectedBookCollectionIds());
    }

    private void initInitialSelectedBookCollections() {
        // Initialize once
        if (mInitialSelectedBookCollectionIds == null) {
            mInitialSelectedBookCollectionIds = getSelectedBookCollectionIds();
        }
    }

    /**
     * Always three entries with "" for empty slots, so lists compare by position; for example [A,
     * "", ""] differs from [A, B, ""].
     */
    private List<String> getSelectedBookCollectionIds() {
        List<String> ids = new ArrayList<>();
        ids.add(getSelectedBookCollectionId(0));
        ids.add(getSelectedBookCollectionId(1));
        ids.add(getSelectedBookCollectionId(2));
        return ids;
    }

    /**
     * Any index other than 0 or 1 reads slot three.
     */
    private String getSelectedBookCollectionId(int index) {
        BookCollection bookCollection;
        if (index == 0) {
            bookCollection = mSelectedBookCollection1;
        }
        else if (index == 1) {
            bookCollection = mSelectedBookCollection2;
        }
        else {
            bookCollection = mSelectedBookCollection3;
        }
        return (bookCollection != null ? bookCollection.getId() : "");
    }
}
