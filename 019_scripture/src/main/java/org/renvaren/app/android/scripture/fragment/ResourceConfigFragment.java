/*
 * Renders an HTML page that lets the user choose which resource collections of a book collection
 * are shown. Tapping a link in the page turns the matching collection on or off. The book
 * collection is the one whose id was passed as the "id" argument, or the library's current one if
 * that id matches nothing.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollectionConfig;
import org.renvaren.app.lib.scripture.resources.ResourceDisplayWriter;

public class ResourceConfigFragment extends BaseViewerFragment {
    private ResourceDisplayWriter mWriter;

    public static ResourceConfigFragment newInstance(String id) {
        final ResourceConfigFragment f = new ResourceConfigFragment();

        Bundle args = new Bundle();
        args.putString("id", id);
        f.setArguments(args);

        return f;
    }

    @Override public int getPageMode() {
        return 91;
    }

    @Override protected void displayContent() {
        getViewer().enableJavaScript();
        // The writer must be stored before updateViewer runs, because updateViewer uses mWriter
        // without a null check.
        mWriter = getReaderDataManager().getResourceDisplayWriter();
        
        updateViewer();
    }

    private void updateViewer() {
        if (hasViewer()) {
            // Nothing is loaded when the writer returns blank HTML, so the viewer keeps whatever
            // it showed before.
            String html = mWriter.getHtmlForResourceConfig(getBookCollection());
            if (StringUtils.isNotBlank(html)) {
                getViewer().loadHtml(html);
            }
        }
    }
    
    private BookCollection getBookCollection() {
        BookCollection bc = null;
        Bundle args = getArguments();
        if (args != null) {
            final String id = args.getString("id");
            bc = getLibrary().getBookCollection(id);
        }

        return (bc != null) ? bc : getLibrary().getCurrentBookCollection();
    }

    @Override protected void handleLinkPressed(String url) {
        String linkText = StringUtils.removePathFromUrl(url);
        // For a link ending in "R-3", the text after the prefix parses to 3. That index selects
        // the collection config, its displayed flag is flipped, and the new flag goes to the
        // page's changeCheckbox script so the checkbox matches without reloading the page.
        if (linkText.startsWith("R-")) {
            int index = StringUtils.getIntFromString(linkText.substring(2));
            final ResourceCollectionConfig rcConfig = getBookCollection().getResourceConfig().getCollectionConfig(index);
            rcConfig.setDisplayed(!rcConfig.isDisplayed());
            getViewer().runJavaScript("changeCheckbox(" + index + ", " + rcConfig.isDisplayed() + ");");
        }
    }
}
