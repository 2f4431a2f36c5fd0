/*
 * Tracks paging for list loading: a Page holding begin and length (20 by default, with counting
 * off), plus two flags. canLoadMore allows the next load only while no request is running and the
 * end has not been reached, so callers bracket each request with requestStarted and
 * requestFinished.
 */
package com.dorlaria.utils;

import com.dorlaria.beans.Page;

public class PagesHelper {
    private boolean isRequesting = false;
    private boolean isNoMoreData = false;
    private Page page = new Page();

    public PagesHelper(int length) {
        page.setCount(false);
        page.setLength(length);
    }

    public PagesHelper() {
        this(20);
    }

    public Page getPage() {
        return page;
    }

    public void setPageBegin(int pageBegin) {
        page.setBegin(pageBegin);
    }

    public int getPageBegin() {
        return page == null ? 0 : page.getBegin();
    }

    public boolean isFirstPage() {
        return getPageBegin() == 0;
    }

    public int getPageLength() {
        return page.getLength();
    }

    public void requestStarted() {
        isRequesting = true;
    }

    public void requestFinished() {
        isRequesting = false;
    }

    public void setNoMoreData(boolean isNoMoreData) {
        this.isNoMoreData = isNoMoreData;
    }

    /**
     * Stores the argument directly as the new begin; it does not add to the current begin.
     */
    public void setPageBeginToNext(int pageLength) {
        page.setBegin(pageLength);
    }

    public boolean canLoadMore() {
        return !isRequesting && !isNoMoreData;
    }

}
