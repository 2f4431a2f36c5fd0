/*
 * Backs a view pager with one page per tab entry, returning the fragment each entry holds. A null
 * list gives an empty pager.
 */
package com.dorlaria.sie.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorlaria.sie.bean.MainTabBean;

import java.util.List;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {
    private List<MainTabBean> list;

    public MainFragmentPagerAdapter(FragmentManager fm, List<MainTabBean> lbs) {
        super(fm);
        this.list=lbs;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the fragment stored in the tab entry. The null branch only matters if the pager
        // asks for a page while the count is zero.
        return list!=null?list.get(position).getFragment():null;
    }

    @Override
    public int getCount() {
        return list!=null?list.size():0;
    }
}
