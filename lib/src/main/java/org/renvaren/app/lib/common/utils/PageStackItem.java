/*
 * Holds one page-history entry, an int page mode and an optional info string, with value equality
 * that PageStack uses to drop an immediate repeat.
 */
package org.renvaren.app.lib.common.utils;

public class PageStackItem {

    private int mPageMode;
    private String mPageInfo;

    /**
     * Two items are equal when their modes match and either both infos are non-blank and equal, or
     * both are blank. So null and "" compare equal, while "x" and "" do not.
     */
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof PageStackItem) {
            PageStackItem item = (PageStackItem) obj;
            if (item.getPageMode() == this.getPageMode()) {
                if (item.hasPageInfo() && this.hasPageInfo()) {
                    result = item.getPageInfo().equals(this.getPageInfo());
                } else {
                    result = !item.hasPageInfo() && !this.hasPageInfo();
                }
            }
        }

        return result;
    }

    public int getPageMode() {
        return mPageMode;
    }

    public void setPageMode(int pageMode) {
        this.mPageMode = pageMode;
    }
    public String getPageInfo() {
        return mPageInfo;
    }

    public boolean hasPageInfo() {
        return StringUtils.isNotBlank(mPageInfo);
    }

    public void setPageInfo(String pageInfo) {
        this.mPageInfo = pageInfo;
    }
}
