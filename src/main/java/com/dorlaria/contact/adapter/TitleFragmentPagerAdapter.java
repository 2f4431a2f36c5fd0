/*
 * Feeds a ViewPager a fixed list of fragments, with a parallel array giving each page's tab title
 * by position.
 */
package com.dorlaria.contact.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TitleFragmentPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;
	private String[] titles;

	public TitleFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments == null ? null : fragments.get(position);
	}

	@Override
	public int getCount() {
		// The page count comes from fragments alone, and a null list means no pages.
		return fragments == null ? 0 : fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// titles is indexed by the same position as fragments, so it needs at least as many
		// entries. A null array gives every page an empty title.
		return titles == null ? "" : titles[position];
	}

}
