package com.dorlaria.beans;

import java.io.Serializable;

/**
 * Paging of a list request, sent as the "page" parameter and answered by the server with the totals filled in.
 * begin is the offset of the first row, length the page size; count asks the server to count all rows.
 */
public class Page implements Serializable {
    private static final long serialVersionUID = 1L;

    private int begin;
    private int length = 10;
    private boolean count = true;
    private int currentPage;
    private int totalPage;

    public Page() {
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setCount(boolean count) {
        this.count = count;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
