/*
 * Shows the user's meetings in four swipeable tabs, each a fragment given a "states" argument,
 * with a cursor image that slides under the selected tab title. initView looks up the views,
 * measures the cursor, builds the fragment list and then the pager. Tab clicks and page swipes
 * both move the cursor and recolor the titles through the shared current_index. A floating image
 * opens an action sheet, and the option picked there starts MeetingGroupActivity with the chosen
 * meeting type.
 */
package com.dorlaria.meeting.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.contact.fragment.BaseFragment;
import com.dorlaria.widget.ActionSheet;

import java.util.ArrayList;
import java.util.List;

public class MineMeetingListActivity extends BaseActivity implements
		View.OnClickListener, ActionSheet.ActionSheetListener {
	private ViewPager vPager = null;
	private ImageView cursor = null;
	// 动画图片宽度
	private static int lineWidth;
	// 动画图片偏移量
	private static int offset = 0;

	private static final int TAB_COUNT = 4;// 导航菜单数目
	/**
	 * Holds the tab that is currently highlighted. Both the click handler and the swipe handler
	 * read it as the animation start and as the title to reset to grey, and only then overwrite
	 * it.
	 */
	private int current_index = 0;// 当前TAB索引
	private TextView[] titles = new TextView[TAB_COUNT];
	
	private TextView not_begin_tv;// 未开始
	private TextView meeting_ing_tv;// 进行中
	private TextView end_meeting_tv;// 已结束
	private TextView leave_meeting_tv;// 已取消
	private List<BaseFragment> meetingList;// 会议列表
	
	private ImageView sendmig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine_meeting_main);
		// Must follow setContentView, because initView looks up views in that layout.
		initView();
		createCenterTitle("我的会议");
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		vPager = (ViewPager) findViewById(R.id.vPager);

		// Must run before initPager, because the page listener reads offset and lineWidth into its
		// step width when it is created.
		initImageView();
		not_begin_tv = (TextView) findViewById(R.id.not_begin_tv);
		meeting_ing_tv = (TextView) findViewById(R.id.meeting_ing_tv);
		end_meeting_tv = (TextView) findViewById(R.id.end_meeting_tv);
		leave_meeting_tv = (TextView) findViewById(R.id.leave_meeting_tv);
		sendmig = (ImageView)findViewById(R.id.send_meeting_img);
		
		// The order of this array fixes which tab index each title stands for, both in onClick and
		// as the pager's page index.
		titles[0] = not_begin_tv;
		titles[1] = meeting_ing_tv;
		titles[2] = end_meeting_tv;
		titles[3] = leave_meeting_tv;

		initFragment();
		initPager(titles);

		not_begin_tv.setOnClickListener(this);
		meeting_ing_tv.setOnClickListener(this);
		end_meeting_tv.setOnClickListener(this);
		leave_meeting_tv.setOnClickListener(this);
		//新建会议
		sendmig.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				choiceMeetingType();
				
			}
		});
	}

	@Override
	protected void registerRequestHandler() {
		
	}
	
	private void initPager(final  TextView[] titles){
		// The adapter holds the same list object, so initFragment must have filled it before this
		// call.
		vPager.setAdapter(new AppTagsAdapter(getSupportFragmentManager(), meetingList)); 
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// The step is the width of one tab slot. With screenWidth 1080 and lineWidth 120,
			// offset is 75 and one is 75*2+120 = 270, a quarter of the screen, so going from page
			// 1 to page 3 slides the cursor from x=270 to x=810.
			int one = offset * 2 + lineWidth;
			Animation animation;
			@Override
			public void onPageSelected(int position) {
				  animation = new TranslateAnimation(one * current_index,
				   one * position, 0, 0);
				  // Keeps the cursor at its end position after the 300 ms animation instead of
				  // letting it snap back to its start.
				  animation.setFillAfter(true);
				  animation.setDuration(300);
				  cursor.startAnimation(animation);
				  titles[current_index].setTextColor(Color.parseColor("#333333"));
				  titles[position].setTextColor(getResources().getColor(R.color.meeting_into_btn_color));
				  current_index = position;
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}
	
	/**
	 * 初始化会议列表Fragment
	 */
	private void initFragment() {
		//未结束的会议
		meetingList = new ArrayList<BaseFragment>();
		BaseFragment meetingNot_end = new MeetingNotEndBaseFragment();
		Bundle meetingBundle1 = new Bundle();
		// The "states" value tells each fragment which meetings to list, and the order in which
		// fragments are added here is the page order.
		meetingBundle1.putString("states", "MEETING");
		meetingNot_end.setArguments(meetingBundle1);
		meetingList.add(meetingNot_end);
		//未开始的会议
		BaseFragment meetingNot_begin = new MeetingNotBeginBaseFragment();
		Bundle meetingBundle2 = new Bundle();
		meetingBundle2.putString("states", "PENDING");
		meetingNot_begin.setArguments(meetingBundle2);
		meetingList.add(meetingNot_begin);
		//已结束的会议
		BaseFragment meetingEnd = new MeetingEndBaseFragment();
		Bundle meetingBundle3 = new Bundle();
		meetingBundle3.putString("states", "COMPLETE");
		meetingEnd.setArguments(meetingBundle3);
		meetingList.add(meetingEnd);
		//已取消的会议
		BaseFragment leaveMeeting = new MeetingEndBaseFragment();
		Bundle meetingBundle4 = new Bundle();
		meetingBundle4.putString("states", "CANCEL");
		leaveMeeting.setArguments(meetingBundle4);
		meetingList.add(leaveMeeting);
	}

	@Override
	public void onClick(View v) {
		int index = 0;
		if (v.getId() == R.id.not_begin_tv) {
			index = 0;
		} else if (v.getId() == R.id.meeting_ing_tv) {
			index = 1;
		} else if (v.getId() == R.id.end_meeting_tv) {
			index = 2;
		} else {
			//已经取消的会议
			index = 3;
		}
		int one = offset * 2 + lineWidth;
		Animation animation = new TranslateAnimation(one * current_index, one
				* index, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursor.startAnimation(animation);
		titles[current_index].setTextColor(Color.parseColor("#333333"));
		titles[index].setTextColor(getResources().getColor(R.color.meeting_into_btn_color));
		// current_index is updated before setCurrentItem, so when the pager then reports the new
		// page, the listener animates from the new index to itself and the cursor does not move a
		// second time.
		current_index = index;
		vPager.setCurrentItem(index);
	}

	/**
	 * 初始化动画
	 */
	private void initImageView() {
		cursor = (ImageView) findViewById(R.id.cursor);
		lineWidth = BitmapFactory.decodeResource(getResources(),
				R.drawable.line_mine_meeting).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// Centers the line inside the first quarter-width slot: half of what is left of a quarter
		// of the screen once the line's width is taken out.
		offset = (int) ((screenWidth / 4.0F - lineWidth) / 2.0F);

		Matrix matrix = new Matrix();
		// Sets the resting position through the image matrix; later moves are view animations
		// added on top of this offset.
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);
	}

	private void toMeetingTime() {
		Intent myMeetingTime = new Intent(MineMeetingListActivity.this,
				MeetingTimeActivity.class);
		startActivity(myMeetingTime);
	}
	
	/**
	 * 选择新建会议类型
	 */
	private void choiceMeetingType(){
		// The "meeting" tag is what onOtherButtonClick checks before it acts, and the order of the
		// other button titles fixes which option is index 0 and which is index 1.
		ActionSheet.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle(getString(R.string.cancle))
				.setOtherButtonTitles(getString(R.string.meeting_ss_menu), getString(R.string.meeting_deal_menu))
				.setTag("meeting").setCancelableOnTouchOutside(true)
				.setListener(this).show();
	}
	/**
	 * 新建会议
	 */
	private void sendMeeting(String meetingType){
		Intent intent = new Intent(this, MeetingGroupActivity.class);
		Bundle bundle = new Bundle();
		//群组id
		bundle.putLong("id", 100);
		bundle.putString("moduleType", "SINGLE");//设置单聊
		bundle.putString("meetingType", meetingType);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	@Override
	public void onDismiss(ActionSheet actionSheet, boolean isCancle) {
	}

	@Override
	public void onOtherButtonClick(ActionSheet actionSheet, int index) {
		// Ignores any sheet without the "meeting" tag, compared case-insensitively. Indexes other
		// than 0 and 1 do nothing.
		if (actionSheet == null || actionSheet.getTag() == null
				|| !"meeting".equalsIgnoreCase(actionSheet.getTag())) {
			return;
		}
		if (0 == index) {
			// 实时会议
			sendMeeting("REALTIME");
		} else if (1 == index) {
			// 预约会议
			sendMeeting("APPOINTMENT");
		}
	}
	
	
	/**
	 * 页面切换
	 */
	private class AppTagsAdapter extends FragmentStatePagerAdapter {
		private FragmentManager fragmentManager;
		private List<BaseFragment> meetingListFrag;

		public AppTagsAdapter(FragmentManager fragmentManager, List<BaseFragment> meetingListFrag) {
			super(fragmentManager);
			this.fragmentManager = fragmentManager;
			this.meetingListFrag = meetingListFrag;
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instance built in initFragment rather than creating a new one, so each
			// page keeps the arguments it was given there.
			return meetingListFrag.get(position);
		}

		@Override
		public int getCount() {
			return meetingListFrag.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Hides the fragment instead of removing it, so it stays with the fragment manager
			// while its page is off screen.
			Fragment fragment = meetingListFrag.get(position);
			fragmentManager.beginTransaction().hide(fragment).commit();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The super call adds or reuses the fragment, and the show transaction undoes the hide
			// done in destroyItem.
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			fragmentManager.beginTransaction().show(fragment).commit();
			return fragment;
		}
	}
}
