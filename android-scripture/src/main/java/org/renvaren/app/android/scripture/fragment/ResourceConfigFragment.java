/*
 * Web-viewer page listing the resource collections of a book collection, each with a checkbox.
 * displayContent enables JavaScript, creates the writer and loads its HTML. A link pressed as
 * "R-<index>" toggles that collection's displayed flag, updates the checkbox through a script call
 * and flushes the library's cached HTML. The book collection comes from the "id" argument or,
 * failing that, is the current one.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;

import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.resources.ResourceCollectionConfig;
import org.renvaren.app.lib.scripture.resources.ResourceDisplayWriter;

public class ResourceConfigFragment extends BaseViewerFragment
{
    private ResourceDisplayWriter mWriter;

    public static ResourceConfigFragment newInstance(String id)
    {
        ResourceConfigFragment f = new ResourceConfigFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getPageMode() {
        return 91;
    }

    @Override
    protected void displayContent()
    {
        // JavaScript has to be on before the page loads, because handleLinkPressed updates a
        // checkbox by calling changeCheckbox in the page.
        getViewer().enableJavaScript();
        mWriter = new ResourceDisplayWriter(getLibrary());
        updateViewer();
    }

    private void updateViewer()
    {
        if (hasViewer()) {
            String html = mWriter.getHtmlForResourceConfig(getBookCollection());
            // A blank result leaves the viewer unchanged.
            if (StringUtils.isNotBlank(html)) {
                getViewer().loadHtml(html);
            }
        }
    }

    private BookCollection getBookCollection()
    {
        BookCollection bc = null;
        Bundle args = getArguments();
        if (args != null) {
            String id = args.getString("id");
            // An id that matches no collection also falls through to the current collection below.
            bc = getLibrary().getBookCollection(id);
        }

        // if none specified, use current bookcollection
        return (bc != null ? bc : getLibrary().getCurrentBookCollection());
    }

    @Override
    protected void handleLinkPressed(String url)
    {
        String linkText = StringUtils.removePathFromUrl(url);
        // Example: a link ending in "R-3" gives index 3; if collection 3 was displayed it becomes
        // hidden and the page runs changeCheckbox(3, false). Links without the "R-" prefix are
        // ignored.
        if (linkText.startsWith("R-")) {
            int index = StringUtils.getIntFromString(linkText.substring(2));
            ResourceCollectionConfig rcConfig = getBookCollection().getResourceConfig().getCollectionConfig(index);
            rcConfig.setDisplayed(!rcConfig.isDisplayed());
            getViewer().runJavaScript("changeCheckbox(" + index + ", " + rcConfig.isDisplayed() + ");");
            // Chapters already shown are built again, with or without the resource's blocks.
            getLibrary().flushCachedHtml();
        }
    }
}
