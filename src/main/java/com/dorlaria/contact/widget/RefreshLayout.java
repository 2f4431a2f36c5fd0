package com.dorlaria.contact.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * A pull-to-refresh layout that also reports when its list is scrolled to the end, to load the next page.
 */
public class RefreshLayout extends SwipeRefreshLayout {
    private OnLoadListener onLoadListener;

    /** The list reached its end: the next page is wanted. */
    public interface OnLoadListener {
        void onLoad();
    }

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    /** Called by the list's owner when the last row comes into view. */
    public void load() {
        if (onLoadListener != null && !isRefreshing()) {
            onLoadListener.onLoad();
        }
    }
}
