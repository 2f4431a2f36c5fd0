/*
 * Base for input panels that inflate a paged layout holding a ViewPager and its IndicatorView.
 * Subclasses build their page Views and pass them to setViewList, which sets the adapter and links
 * the indicator to the pager. createView must run before setViewList, because createView is where
 * both widgets are looked up.
 */
package com.dorlaria.chat.keyboard.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.dorlaria.R;
import com.dorlaria.chat.interfaces.IITBActionClickListener;
import com.dorlaria.chat.interfaces.IITBAddMsgListener;
import com.dorlaria.chat.keyboard.adapter.ITBPanelPageAdapter;
import com.dorlaria.chat.keyboard.weight.IndicatorView;

import java.util.List;

public abstract class BaseInputPagePenel {

    private View rootView;

    private ViewPager mViewPager;

    private IndicatorView mIndicatorView;

    /**
     * Listeners left for subclasses to set and use; nothing here assigns them.
     */
    protected IITBAddMsgListener iITBMsgSendListener;

    protected IITBActionClickListener iITBActionClickListener;

    public View createView(Activity activity) {
        // Inflated with a null parent, so the caller decides where the returned root is attached.
        rootView = LayoutInflater.from(activity).inflate(R.layout.layout_itb_panel_page, null);
        bindView();
        return rootView;
    }

    private void bindView() {
        if(rootView != null){
            mViewPager = (ViewPager)rootView.findViewById(R.id.vg_inputpanel_page);
            mIndicatorView = (IndicatorView)rootView.findViewById(R.id.indicator_inputpanel_page);
        }
    }

    protected void setViewList(Context context, List<View> viewList) {
        ITBPanelPageAdapter adapter = new ITBPanelPageAdapter(context, viewList);
        mViewPager.setAdapter(adapter);
        mIndicatorView.setViewPager(mViewPager);
    }

    protected ViewPager getViewPage() {
        return mViewPager;
    }

    protected IndicatorView getIndicatorView() {
        return mIndicatorView;
    }

    /**
     * Empty by default, so only subclasses that need activity results override it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
