/*
 * Serves a fixed list of prebuilt Views as ViewPager pages, using each View itself as the page key
 * so isViewFromObject can match by identity.
 */
package com.dorlaria.chat.keyboard.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class ITBPanelPageAdapter extends PagerAdapter {

    private List<View> mDataList;

    public ITBPanelPageAdapter(Context context, List<View> dataList) {
        this.mDataList = dataList;
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager instead of failing.
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Android lets a View have only one parent, so a page still attached elsewhere is detached
        // first; adding it directly would throw IllegalStateException.
        if (mDataList.get(position).getParent() == null) {
            container.addView(mDataList.get(position));
        } else {
            // detach from the previous parent before re-adding
            ((ViewGroup) (mDataList.get(position)).getParent()).removeView(mDataList.get(position));
            container.addView(mDataList.get(position));
        }
        return mDataList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
