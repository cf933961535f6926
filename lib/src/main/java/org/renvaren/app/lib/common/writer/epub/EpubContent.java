/*
 * Holds the parsed package-document data: a title, a content filename, a manifest list of items
 * and a spine list that reuses the same item objects in reading order. The handler fills both
 * lists through the live list getters, and lookups by id go through getContentItem.
 */
package org.renvaren.app.lib.common.writer.epub;

import java.util.ArrayList;
import java.util.List;

public class EpubContent {

    public EpubContent() {
        mTitle = "";
        mContentFilename = "";
    }

    public List<EpubContentItem> getContentItems() {
        return mContentItems;
    }

    public List<EpubContentItem> getSpineItems() {
        return mSpineItems;
    }
    public boolean hasSpineItems() {
        return !mSpineItems.isEmpty();
    }

    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        mTitle = title;
    }
    private String mTitle;

    public String getContentFilename() {
        return mContentFilename;
    }
    public void setContentFilename(String filename) {
        mContentFilename = filename;
    }
    private String mContentFilename;

    /**
     * Linear scan that returns the first manifest item whose id equals the given id, or null when
     * none matches.
     */
    public EpubContentItem getContentItem(String id) {
        EpubContentItem result = null;
        for (EpubContentItem item : mContentItems) {
            if (item.getId().equals(id)) {
                result = item;
                break;
            }
        }
        return result;
    }

    private final List<EpubContentItem> mContentItems = new ArrayList<EpubContentItem>();
    private final List<EpubContentItem> mSpineItems = new ArrayList<EpubContentItem>();
}
