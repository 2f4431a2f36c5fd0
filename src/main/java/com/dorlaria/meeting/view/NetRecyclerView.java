/*
 * A RecyclerView that replaces the parent's height limit with the largest value a MeasureSpec can
 * hold (MAX_VALUE >> 2) in AT_MOST mode, so it measures to its full content height.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class NetRecyclerView extends RecyclerView {

    public NetRecyclerView(Context context) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthSpec, expandSpec);
    }
}
