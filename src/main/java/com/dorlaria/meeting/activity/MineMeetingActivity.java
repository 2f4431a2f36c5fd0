/*
 * Shows the user's meetings as three tabs over a pager: not started, in progress and ended. The
 * pager's height is reset to fit the selected page. initView hides the cover area, builds the
 * titles and the fragment list, and wires page changes to the height reset. Only then does it
 * create the adapter, so both lists exist before the pager reads them. The adapter keeps fragments
 * alive by hiding and showing them rather than destroying them.
 */
package com.dorlaria.meeting.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.appshop.WrapContentHeightViewPager;
import com.dorlaria.contact.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class MineMeetingActivity extends BaseActivity {
    
    //标题列表
    private List<String> tags;
    private TabLayout tabs;
    private AppTagsAdapter tagAdapter;

    private View lyt_ad_area;
    private ViewPager app_pager;
    //会议列表
    private List<BaseFragment> meetingList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_app_list);
        initView();
        createCenterTitle("我的会议");
    }

    private void initView() {

        lyt_ad_area = findViewById(R.id.lyt_shop_cover);
        lyt_ad_area.setVisibility(View.GONE);
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        app_pager = (ViewPager) findViewById(R.id.app_pager);
        initPager();
        app_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // The pager's height follows the selected page, and the call right after the listener
            // sizes it for the first page before any swipe; both casts need app_pager to be a
            // WrapContentHeightViewPager in the layout.
            @Override
            public void onPageSelected(int position) {
                ((WrapContentHeightViewPager)app_pager).resetHeight(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        ((WrapContentHeightViewPager)app_pager).resetHeight(0);
        // With three pages, a limit of 2 keeps every page attached whichever tab is showing.
        app_pager.setOffscreenPageLimit(2);
        tagAdapter = new AppTagsAdapter(getSupportFragmentManager(),meetingList);
        app_pager.setAdapter(tagAdapter);
        // Tab labels come from getPageTitle, which reads the tags list.
        tabs.setupWithViewPager(app_pager);
        
    }

    /**
     * @Title: initPager
     * @Description: 初始化pager
     */
    private void initPager() {
        initTab();
        initFragment();
    }

    /**
     * @Title: initTab
     * @Description: 初始化标题
     */
    private void initTab() {
        tags = new ArrayList<>();
        tags.add("未开始");
        tags.add("进行中");
        tags.add("已结束");
    }

    /**
     * @Title: initFragment
     * @Description: 初始化会议列表
     */
    private void initFragment() {
        // getItem indexes this list with the same positions as the titles, so it needs one
        // fragment per title.
        meetingList = new ArrayList<>();
    }
    
    
    private class AppTagsAdapter extends FragmentStatePagerAdapter {

        private FragmentManager fragmentManager;
        private List<BaseFragment> meetingListFrag;

        public AppTagsAdapter(FragmentManager fm,List<BaseFragment> fragments) {
            super(fm);
            fragmentManager = fm;
            meetingListFrag = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return meetingListFrag.get(position);
        }

        @Override
        public int getCount() {
            // The page count follows the titles, not the fragment list.
            return tags.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tags.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Instead of calling super, which would remove the fragment, this only hides it, so
            // instantiateItem can show it again later.
            Fragment fragment = meetingListFrag.get(position);
            fragmentManager.beginTransaction().hide(fragment).commit();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super adds or reuses the fragment; the extra show transaction undoes an earlier hide
            // from destroyItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentManager.beginTransaction().show(fragment).commit();
            return fragment;
        }
    }

    @Override
    protected void registerRequestHandler() {

    }
}
