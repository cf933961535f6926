/*
 * Dialog that lists the book collections available for one slot of a layout as an HTML page. The
 * arguments carry the layout mode, the slot index and the current collection's id. Links named
 * "I-" plus a number pick that entry from the list built in displayContent; the dialog then
 * dismisses and reports the choice through the listener. The library and listener come in through
 * setters, so both must be set before the content is shown or a link is followed.
 */
package org.renvaren.app.android.scripture.layout;

import android.os.Bundle;
import android.view.Gravity;

import java.util.List;

import org.renvaren.app.android.common.fragment.CommonViewerDialogFragment;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.ExportType;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutSelectorDialog extends CommonViewerDialogFragment {
    private LayoutFragment.OnLayoutListener mListener;
    private AppLibrary mLibrary;
    /**
     * Kept from displayContent so that link numbers index the same list, in the same order, as the
     * HTML that was rendered.
     */
    private List<BookCollection> mBookCollections;

    public static LayoutSelectorDialog newInstance(LayoutMode layoutMode, int layoutItemIndex, BookCollection bc) {
        LayoutSelectorDialog f = new LayoutSelectorDialog();
        Bundle args = new Bundle();
        args.putString("layout-mode", layoutMode.getText());
        args.putInt("layout-item-index", layoutItemIndex);
        // A null collection is stored as an empty id.
        args.putString("selected-book-collection", bc != null ? bc.getId() : "");
        f.setArguments(args);
        return f;
    }

    @Override
    protected void displayContent() {
        LayoutDisplayWriter writer = createWriter();

        // This must be filled before the page loads, because handleUrlLink reads it.
        mBookCollections = mLibrary.getBookCollectionsForLayoutSelector(getLayoutMode(), getLayoutItemIndex());
        String html = writer.getHtmlForBookCollectionSelectorPage(mBookCollections, getSelectedBookCollection());
        getViewer().enableJavaScript();
        getViewer().disableLongClickTextSelection();
        getViewer().loadHtml(html);
    }

    private LayoutDisplayWriter createWriter() {
        LayoutDisplayWriter writer = new LayoutDisplayWriter(mLibrary, ExportType.APP);
        LayoutDisplayWriter.LayoutDisplayCallback callback = new LayoutDisplayWriter.LayoutDisplayCallback() {
            // Lets the writer check whether a file exists among the app's assets.
            @Override
            public boolean fileExists(String filename) {
                return getAppApplication().isFileInAssets(filename);
            }
        };
        writer.setCallback(callback);
        return writer;
    }

    private BookCollection getSelectedBookCollection() {
        BookCollection bc = null;
        Bundle args = getArguments();
        if (args != null) {
            String bcId = args.getString("selected-book-collection");
            // Looks the collection up by the id saved in newInstance.
            bc = mLibrary.getBookCollection(bcId);
        }
        return (bc);
    }

    @Override
    protected int getDialogWidth() {
        int screenWidth = GraphicsUtils.getScreenWidth(getActivity());
        // Takes 95% of the screen width, for example 1080 pixels becomes 1026.
        return ((int)(screenWidth * 0.95));
    }

    @Override
    protected int getDialogHeight() {
        int screenHeight = GraphicsUtils.getScreenHeight(getActivity());
        int percentHeight = 70;
        // Takes 70% of the screen height. Multiplying before dividing keeps integer precision, so
        // 2000 becomes 1400.
        return (screenHeight * percentHeight / 100);
    }

    @Override
    protected int getDialogGravity() {
        return (Gravity.CENTER);
    }

    @Override
    protected String getBodyStyleName() {
        return ("body.layout");
    }

    @Override
    protected void handleUrlLink(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        // A link text of "I-3" selects index 3.
        if (linkText.startsWith("I-")) {
            int index = StringUtils.getIntFromString(linkText.substring(2));
            BookCollection bc = mBookCollections.get(index);
            // The dialog closes before the listener is told.
            dismiss();
            mListener.onLayoutBookCollectionSelected(getLayoutMode(), getLayoutItemIndex(), bc);
        }
    }

    private LayoutMode getLayoutMode() {
        // Falls back to TWO_PANE when there are no arguments.
        LayoutMode layoutMode = LayoutMode.TWO_PANE;
        Bundle args = getArguments();
        if (args != null) {
            layoutMode = LayoutMode.fromString(args.getString("layout-mode"));
        }
        return (layoutMode);
    }

    private int getLayoutItemIndex() {
        // Falls back to slot 0 when there are no arguments.
        int layoutItemIndex = 0;
        Bundle args = getArguments();
        if (args != null) {
            layoutItemIndex = args.getInt("layout-item-index");
        }
        return (layoutItemIndex);
    }

    private boolean isIncludeBlankItem() {
            return (getLayoutItemIndex() > 1);
    }

    public void setLibrary(AppLibrary library) {
        mLibrary = library;
    }

    public void setListener(LayoutFragment.OnLayoutListener listener) {
        mListener = listener;
    }
}
