package org.renvaren.app.lib.common.utils;

import java.util.ArrayList;

/**
 * A list of download items.
 */
public class DownloadItems extends ArrayList<DownloadItem> {

    public DownloadItem getFirstItem() {
        return isEmpty() ? null : get(0);
    }

    public DownloadItem getLastItem() {
        return isEmpty() ? null : get(size() - 1);
    }

    /**
     * The first item with that id, or null. Items still at -1 all match an id of -1.
     */
    public DownloadItem getFromDownloadId(long downloadId) {
        for (DownloadItem item : this) {
            if (item.getDownloadId() == downloadId) {
                return item;
            }
        }
        return null;
    }

    /** Makes the items report their progress as parts of one group of the given size. */
    public void setProgressGroupSize(int size) {
        // Each item's index is its position in the list, so the list must be in download order.
        for (int i = 0; i < size(); i++) {
            get(i).setProgressGroup(i, size);
        }
    }
}
