/*
 * Shows a dialog with an HTML page that lists the book collections that can fill one slot of a
 * layout, and reports the tapped one back to a layout listener. newInstance packs the layout mode,
 * slot index and current collection id into the fragment arguments, and the private getters read
 * them back, with defaults when there are no arguments. The host must call setLibrary before the
 * content is displayed and setListener before a link is handled. displayContent caches the listed
 * collections so that handleUrlLink can turn an "I-n" link back into the collection at position n
 * of that same list.
 */
package org.renvaren.app.android.scripture.layout;

import android.os.Bundle;
import android.view.Gravity;

import java.util.List;

import org.renvaren.app.android.common.fragment.CommonViewerDialogFragment;
import org.renvaren.app.android.common.utils.GraphicsUtils;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ReaderApplication;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.writer.LayoutDisplayWriter;
import org.renvaren.app.lib.scripture.writer.LayoutMode;

public class LayoutSelectorDialog extends CommonViewerDialogFragment {

    private AppLibrary mLibrary;
    private List<BookCollection> mBookCollections;
    private LayoutFragment.OnLayoutListener mListener;

    /**
     * The values go into the arguments Bundle rather than into fields, and the private getters
     * below read them back from there.
     */
    public static LayoutSelectorDialog newInstance(LayoutMode layoutMode, int layoutItemIndex, BookCollection bc) {
        LayoutSelectorDialog dialog = new LayoutSelectorDialog();
        Bundle args = new Bundle();
        args.putString("layout-mode", layoutMode.getText());
        args.putInt("layout-item-index", layoutItemIndex);
        args.putString("selected-book-collection", (bc != null ? bc.getId() : ""));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The list is kept in mBookCollections because handleUrlLink indexes into it. JavaScript is
     * enabled and long-click selection is turned off before the HTML is loaded.
     */
    protected void displayContent() {
        LayoutDisplayWriter writer = createWriter();

        mBookCollections = mLibrary.getBookCollectionsForLayoutSelector(getLayoutMode(), getLayoutItemIndex());
        String html = writer.getHtmlForBookCollectionSelectorPage(mBookCollections, getSelectedBookCollection());

        getViewer().enableJavaScript();
        getViewer().disableLongClickTextSelection();
        getViewer().loadHtml(html);
    }

    /**
     * Sets a callback on the writer taken from the data manager, so the writer can ask whether a
     * named file is among the app's assets.
     */
    private LayoutDisplayWriter createWriter() {
        LayoutDisplayWriter writer = getReaderDataManager().getLayoutDisplayWriter();

        LayoutDisplayWriter.LayoutDisplayCallback callback = new LayoutDisplayWriter.LayoutDisplayCallback() {
            public boolean fileExists(String filename) {
                return getAppApplication().isFileInAssets(filename);
            }
        };
        writer.setCallback(callback);

        return writer;
    }

    /**
     * Looks up the collection whose id newInstance stored, and returns null when the fragment has
     * no arguments.
     */
    private BookCollection getSelectedBookCollection() {
        BookCollection bc = null;
        Bundle args = getArguments();
        if (args != null) {
            String bcId = args.getString("selected-book-collection");
            bc = mLibrary.getBookCollection(bcId);
        }
        return bc;
    }

    /**
     * Takes ninety-five percent of the content width and truncates it: a width of 1081 gives 1026.
     */
    protected int getDialogWidth() {
        int screenWidth = GraphicsUtils.getScreenContentWidth(getActivity());
        return (int)(screenWidth * 0.95);
    }

    /**
     * Multiplies before dividing so that integer math keeps precision: a height of 1801 gives
     * 126070 / 100 = 1260.
     */
    protected int getDialogHeight() {
        int screenHeight = GraphicsUtils.getScreenContentHeight(getActivity());
        int percentHeight = 70;
        return screenHeight * percentHeight / 100;
    }

    protected int getDialogGravity() {
        return Gravity.CENTER;
    }

    protected String getBodyStyleName() {
        return "body.layout";
    }

    /**
     * A link text such as "I-2" selects item 2 of the cached list. The dialog is dismissed first,
     * and then the listener gets the mode, the slot index and the collection. Other link texts are
     * ignored.
     */
    protected void handleUrlLink(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        if (linkText.startsWith("I-")) {
            int index = StringUtils.getIntFromString(linkText.substring(2));
            BookCollection bc = mBookCollections.get(index);
            dismiss();
            mListener.onLayoutBookCollectionSelected(getLayoutMode(), getLayoutItemIndex(), bc);
        }
    }

    /**
     * Falls back to TWO_PANE when the fragment has no arguments.
     */
    private LayoutMode getLayoutMode() {
        LayoutMode layoutMode = LayoutMode.TWO_PANE;
        Bundle args = getArguments();
        if (args != null) {
            layoutMode = LayoutMode.fromString(args.getString("layout-mode"));
        }
        return layoutMode;
    }

    /**
     * Falls back to slot 0 when the fragment has no arguments.
     */
    private int getLayoutItemIndex() {
        int layoutItemIndex = 0;
        Bundle args = getArguments();
        if (args != null) {
            layoutItemIndex = args.getInt("layout-item-index");
        }
        return layoutItemIndex;
    }

    private boolean isIncludeBlankItem() {
        return getLayoutItemIndex() > 1;
    }

    public void setLibrary(AppLibrary library) {
        mLibrary = library;
    }

    public void setListener(LayoutFragment.OnLayoutListener listener) {
        mListener = listener;
    }

    /**
     * Returns null when the application is not available.
     */
    private DataManager getReaderDataManager() {
        ReaderApplication application = getReaderApplication();
        return (application != null ? application.getReaderDataManager() : null);
    }

    private ReaderApplication getReaderApplication() {
        return (ReaderApplication)getAppApplication();
    }
}
