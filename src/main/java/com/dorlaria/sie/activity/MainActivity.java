/*
 * Builds four pages from tab beans, each holding a fragment with an icon pair, a label and a color
 * pair, and feeds the same list to the pager adapter and the tab bar, so page index and tab-view
 * index match. Tapping a tab moves the pager; every page change, swiped or tapped, runs selectTab
 * to restyle the bar and retitle the screen. After the UI is built, onCreate starts the call
 * manager, the meeting SDK and its push receiver, a Wi-Fi query and the app-lock check; onDestroy
 * unregisters the receiver and releases the call manager.
 */
package com.dorlaria.sie.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.xiaoyu.util.MeetingManager;
import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.contact.fragment.BaseMainFragment;
import com.dorlaria.manager.AppLockManager;
import com.dorlaria.manager.CallManager;
import com.dorlaria.manager.WifiAutoConnectManager;
import com.dorlaria.meeting.util.MeetingPushReceiver;
import com.dorlaria.meeting.util.MessageHandlerUtil;
import com.dorlaria.mine.MineFragment;
import com.dorlaria.msg.PushMessageDispatcher;
import com.dorlaria.sie.adapter.MainFragmentPagerAdapter;
import com.dorlaria.sie.bean.MainTabBean;

import java.util.ArrayList;
import java.util.List;

/** The main screen: a tab bar under pages of BaseMainFragments (messages, contacts, work, mine). */
public class MainActivity extends BaseActivity {
    /**
     * The order here is both the page order and the tab bar order; selectTab reads both by the
     * same index.
     */
    private final List<MainTabBean> tabs = new ArrayList<>();
    private ViewPager viewPager;
    private LinearLayout tabBar;
    /**
     * One instance for the screen's lifetime, so onDestroy unregisters the same receiver that
     * startMeetingCalls registered.
     */
    private final MeetingPushReceiver meetingPushReceiver = new MeetingPushReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each bean takes the normal icon, selected icon, label, normal color, selected color and
        // fragment, in that order; selectTab indexes the two pairs with 0 and 1.
        tabs.add(new MainTabBean(R.drawable.main_tab_msg, R.drawable.main_tab_msg_selected, R.string.main_tab_msg,
                R.color.main_tab_text, R.color.main_tab_text_selected, new com.dorlaria.chat.fragment.ConversationListFragment()));
        tabs.add(new MainTabBean(R.drawable.main_tab_contact, R.drawable.main_tab_contact_selected, R.string.main_tab_contact,
                R.color.main_tab_text, R.color.main_tab_text_selected, new com.dorlaria.contact.fragment.ContactFragment()));
        tabs.add(new MainTabBean(R.drawable.main_tab_work, R.drawable.main_tab_work_selected, R.string.main_tab_work,
                R.color.main_tab_text, R.color.main_tab_text_selected, new com.dorlaria.appshop.WorkFragment()));
        tabs.add(new MainTabBean(R.drawable.main_tab_mine, R.drawable.main_tab_mine_selected, R.string.main_tab_mine,
                R.color.main_tab_text, R.color.main_tab_text_selected, MineFragment.newInstance(SIESettingActivity.class)));
        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        tabBar = (LinearLayout) findViewById(R.id.main_tab_bar);
        viewPager.setAdapter(new MainFragmentPagerAdapter(getSupportFragmentManager(), tabs));
        for (int i = 0; i < tabs.size(); i++) {
            // Copied into a final local so each click listener keeps its own tab index.
            final int position = i;
            View tab = getLayoutInflater().inflate(R.layout.item_main_tab, tabBar, false);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // false skips the slide animation; the page change still reaches
                    // onPageSelected, which restyles the bar.
                    viewPager.setCurrentItem(position, false);
                }
            });
            // Width 0 with weight 1 gives each tab an equal share of the bar; tabs are added in
            // list order, so child i belongs to tabs.get(i).
            tabBar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The listener only hears later page changes, so the first tab is styled and the title set
        // by hand.
        selectTab(0);
        // Paired with the release in onDestroy.
        CallManager.getInstance().register(this);
        startMeetingCalls();
        WifiAutoConnectManager.getInstance().queryAllWifiInfo();
        checkAppLock();
    }

    /**
     * Opened at start (not from a login screen): the app lock comes first. Logged in with the password instead of
     * unlocking (isUnlockGesture): the lock is cleared, to be set anew.
     */
    private void checkAppLock() {
        MpUsers user = VPClient.getInstance().getCurrentUser();
        // Without a logged-in user there is no lock to check or clear.
        if (user == null) {
            return;
        }
        // If isUnlockGesture is true, the lock is cleared whatever isLoginEnter says. Otherwise,
        // if isLoginEnter is true, the check is skipped. With neither extra set, as on a plain
        // start, the lock is checked.
        if (getIntent().getBooleanExtra("isUnlockGesture", false)) {
            AppLockManager.getInstance().clearLock(user.userCode);
        } else if (!getIntent().getBooleanExtra("isLoginEnter", false)) {
            AppLockManager.getInstance().checkLock2Activity(this, user.userCode);
        }
    }

    /**
     * Meeting calls: the conferencing SDK set up and signed in with the user's account, and the meeting service
     * messages of the message sync handed to the meeting screens.
     */
    private void startMeetingCalls() {
        // The SDK is set up before connectNemo signs in; with no current user the SDK is still set
        // up and the receiver still registered, but no sign-in happens.
        MeetingManager.initNemoSDK(getApplicationContext());
        MpUsers user = VPClient.getInstance().getCurrentUser();
        if (user != null) {
            MessageHandlerUtil.connectNemo(user.userCode, null);
        }
        PushMessageDispatcher.getInstance().registerPushReceiver(meetingPushReceiver);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in startMeetingCalls.
        PushMessageDispatcher.getInstance().unregisterPushReceiver(meetingPushReceiver);
        CallManager.getInstance().release();
        super.onDestroy();
    }

    /**
     * Left empty; this screen's title comes from createCenterTitle in selectTab instead.
     */
    @Override
    protected void initToolbar() {
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.size(); i++) {
            MainTabBean bean = tabs.get(i);
            // State 1 picks the selected icon and color, 0 the normal ones; for example, position
            // 2 gives the work tab its selected pair and the other three tabs their normal pairs.
            int state = i == position ? 1 : 0;
            View tab = tabBar.getChildAt(i);
            ((ImageView) tab.findViewById(R.id.img_main_tab)).setImageResource(bean.getImgRes()[state]);
            TextView text = (TextView) tab.findViewById(R.id.txt_main_tab);
            // The label is reapplied on each call, so the first call from onCreate is what fills
            // it.
            text.setText(bean.getTxtRes());
            text.setTextColor(getResources().getColor(bean.getTxtResColor()[state]));
        }
        // The screen title follows the selected tab's label.
        createCenterTitle(getString(tabs.get(position).getTxtRes()));
    }

    /**
     * Empty: this screen handles no numbered requests.
     */
    @Override
    protected void registerRequestHandler() {
    }
}
