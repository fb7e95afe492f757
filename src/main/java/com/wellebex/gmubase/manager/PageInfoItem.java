/*
 * Holds the page id of one page-history entry; the id is fixed at construction.
 */
package com.wellebex.gmubase.manager;

/**
 * 页面历史记录中的一项
 */
public class PageInfoItem {
    private final String mPageid;

    public PageInfoItem(String pageid) {
        mPageid = pageid;
    }

    public String getPageid() {
        return mPageid;
    }
}
