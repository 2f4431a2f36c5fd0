/*
 * Runs the full-screen screen for one video meeting, reading the meeting id, owner id and title
 * from the launching intent and acting as listener for its own top and right menus, the member
 * popup and the NemoSDK call callbacks. Camera, microphone and audio-only toggles go straight to
 * the NemoSDK singleton. Member actions first set selectMenuIndex and selectView and send request
 * 601; when the member reply arrives, showRightMenuBuilder opens whatever that index asked for. A
 * daemon CountTimeThread hides the menus through MenuHideHandler after a quiet spell, and every
 * touch restarts it. The global MeetingMessageType.MEETING_MSG_CALL_STATE is set to connected in
 * onCreate and to disconnected in onDestroy.
 */
package com.dorlaria.meeting.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.sdk.otf.NemoSDK;
import com.valvirex.sdk.otf.NemoSDKListener;
import com.valvirex.sdk.otf.VideoInfo;
import com.android.volley.NoConnectionError;
import com.android.xiaoyu.bean.MeetingMessageType;
import com.android.xiaoyu.bean.MessageContent;
import com.android.xiaoyu.nemointerface.NemoCallSDKListener;
import com.android.xiaoyu.nemointerface.NemoCallStateListerner;
import com.android.xiaoyu.util.GlobalScreenshot;
import com.android.xiaoyu.util.MeetingManager;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpGroupMembers;
import com.dorlaria.beans.gen.MpSvrMsgHis;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.bean.MsgCallBackEvent;
import com.dorlaria.contact.beans.SelectedModel;
import com.dorlaria.db.DAOUtils;
import com.dorlaria.file.FilePathConstants;
import com.dorlaria.meeting.util.ActivityManagerUtil;
import com.dorlaria.meeting.util.MeetingCallStateChangeUtil;
import com.dorlaria.meeting.util.MessageHandlerUtil;
import com.dorlaria.meeting.view.MeetingRightMenuView;
import com.dorlaria.meeting.view.MeetingTopMenuView;
import com.dorlaria.meeting.view.MeetingVideoView;
import com.dorlaria.meeting.view.MenuHideHandler;
import com.dorlaria.meeting.view.MenuMemberView;
import com.dorlaria.meeting.view.VideoCellView;
import com.dorlaria.meeting.view.VideoGroupView;
import com.dorlaria.plugin.beans.gen.MpMeetingMember;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.request.RequestErrorEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

/**
 * 视频会议 显示页面
 */
public class MeetingVideoActivity extends BaseActivity implements View.OnClickListener,
        MeetingTopMenuView.TopMenuOnClickListener, MeetingRightMenuView.RightMenuClickLister,
        MenuMemberView.PopWindowClickInter, NemoCallSDKListener,NemoCallStateListerner {
	private MeetingVideoView mMeetingVideoView;
	private ImageView mContent;

	/**
	 * Starts true and is flipped on each switchCamera call before being passed to
	 * NemoSDK.switchCamera.
	 */
	private boolean foregroundCamera = true;
	/**
	 * Flipped by switchMicMute and passed to NemoSDK.enableMic and to the video view.
	 */
	private boolean micMute = false;
	/**
	 * Set only by the user's audio-only toggle; onStart reads it so returning from the background
	 * does not undo a chosen audio-only call.
	 */
	private boolean audioMode = false;
	private MeetingTopMenuView topMenuView;
	private MeetingRightMenuView rightMenuView;
	private CountTimeThread countTimeThread;
	private MenuMemberView.PopupWindowBuilder builder;
	/**
	 * Receives the hide requests posted by CountTimeThread.
	 */
	private MenuHideHandler mHandler = new MenuHideHandler(MeetingVideoActivity.this);
	private List<MpMeetingMember> inMeetingMembers = new ArrayList<>();// 在线
	/**
	 * Quiet time in seconds before the menus hide; CountTimeThread turns it into 5000 ms.
	 */
	private int visibleTimeSecond = 5;
	/**
	 * While a member popup is open the window is stretched to 100000 ms, so the menus effectively
	 * stay up.
	 */
	private int popVisibleTimeSecond = 100;// 如果有弹框显示情况下，不隐藏
	private List<MpMeetingMember> offLineMeetingMembers = new ArrayList<>();// 离线
	/**
	 * Pending member action: 1 warn popup, 2 remove popup, 3 member popup, 4 invite via contact
	 * picker, 0 nothing. It is set before getMembers and consumed and reset to 0 in
	 * showRightMenuBuilder once the member list arrives.
	 */
	private int selectMenuIndex = 0;
	/**
	 * Stays null until the first menu action, so the getMembers call from onCreate only refreshes
	 * the title and status and opens nothing.
	 */
	private View selectView = null;
	private MpMeetings mpMeetings;
	private int width;
	private int height;
	/**
	 * 0 when the intent has no extra; member requests are only sent while it is above 0.
	 */
	private long meetingId;
	/**
	 * Compared with the current user id in initView; when they differ the right menu is put into
	 * its non-owner mode.
	 */
	private long createdMeetingId;
	private String title;
	private String meetingStatus;
	/**
	 * Holds the last 601 member list, which setAsk4Leave has already stripped of ASK4LEAVE entries
	 * in place.
	 */
	private List<MpMeetingMember> notifyMembers;

	/**
	 * Request code for the contact picker opened by the invite action; onActivityResult matches on
	 * it.
	 */
	private final static int REQUEST_CODE_ADD = 10005;
	/**
	 * Rebuilt from the online members on each invite and handed to the contact picker.
	 */
	protected List<MpGroupMembers> requestMemberList = null;// 加入讨论组的人的列表
	/**
	 * Filled by addMeetingMember and sent along with request 765.
	 */
	protected List<MpUsers> users = new ArrayList<>();
	/**
	 * A new lock is taken on every onResume and released in the matching onPause.
	 */
	private PowerManager.WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.meeting_video_layout);
		// Marks the call as connected before any view or SDK callback runs.
		MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_CONNECTED;

		meetingId = getIntent().getLongExtra("meetingId", 0L);
		createdMeetingId = getIntent().getLongExtra("createdMeetingId", 0L);
		title = getIntent().getStringExtra("title");

		// Must run before initView, which passes width and height on to the video view.
		getWidthAndHeight();
		initView();
		MeetingManager.meetingStateListner(this);
		// Started before any touch can arrive, because onTouchEvent and setTouchVideoView call
		// countTimeThread.reset without a null check.
		startCountTimeThread();
		getMembers();
		// 检查网络是否变化
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		// Paired with the unregisterReceiver in onDestroy.
		registerReceiver(mNetworkStateReceiver, filter);
	}

	/**
	 * 获取屏幕宽高
	 */
	private void getWidthAndHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		// Raw pixel size of the default display, for example 1080 by 1920 on a portrait phone.
		width = display.getWidth();  //屏幕宽（像素，如：480px）
		height = display.getHeight();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restarted on every resume; onDestroy stops it.
		if (topMenuView != null) {
			topMenuView.startTimer();
		}

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while the call is in
		// front; ON_AFTER_RELEASE keeps it lit for a moment after release.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "FragmentActivity");
		wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
        if (wakeLock != null) {
			wakeLock.release();
        }
        // Marks that the screen left the foreground, so onStart knows to switch back to video.
        isHomeClick = true;
		// While the call is still running (hangup has not set isFinish), the SDK is put in
		// audio-only mode for the background.
		if (mMeetingVideoView != null && !isFinish)// 视频会议中
        {
            NemoSDK.getInstance().switchCallMode(isHomeClick);
		}
	}
	@Override
	protected void onStart() {
		// mMeetingVideoView is set in onCreate, so it is present by the time onStart runs; local
		// rendering stops again in onStop.
		mMeetingVideoView.requestLocalFrame();
		super.onStart();

		// If the user picked audio-only, the call stays audio-only and isHomeClick stays true.
		if (isHomeClick && !audioMode)// 切换为音频状态为true时后台不然音频模式
		{
			isHomeClick = false;
            if (mMeetingVideoView != null) {
				NemoSDK.getInstance().switchCallMode(isHomeClick);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		mMeetingVideoView.stopLocalFrameRender();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		//停止对网络监听服务
		unregisterReceiver(mNetworkStateReceiver);

		// Clears any pending member action so a late 601 reply opens nothing.
		selectMenuIndex = 0;
		if (countTimeThread != null) {
			// The interrupt breaks the thread's sleep, and the catch in run ends the loop.
			countTimeThread.interrupt();
		}
		releaseResource();
		if(topMenuView != null){
			topMenuView.stopTimer();
		}
		// Lets other code see that this meeting screen is gone.
		MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_DISCONNECTED;
	}
	private void initView() {
		mMeetingVideoView = (MeetingVideoView) findViewById(R.id.remote_video_view);

		topMenuView = (MeetingTopMenuView) findViewById(R.id.top_menu_view);
		topMenuView.setTopMenuOnClickListener(MeetingVideoActivity.this);
		// 设置头像和用户名
		topMenuView.setHeadImgAndUserName(VPClient.getInstance().getCurrentUser().avatar,
				VPClient.getInstance().getCurrentUser().userName);
		//  设置标题
		topMenuView.setMeetingTitle(title);

		rightMenuView = (MeetingRightMenuView) findViewById(R.id.right_memu_view);
		// When the ids differ the user is not the owner, and the right menu hides its owner
		// actions.
		if (createdMeetingId != VPClient.getUserId()) {
			if (rightMenuView != null) {
				rightMenuView.setIsNotMeetingOnwer();
				rightMenuView.invalidate();
			}
		}
		rightMenuView.setMenuClickLister(MeetingVideoActivity.this);

		mContent = (ImageView) this.findViewById(R.id.shared_content);
		mContent.setOnClickListener(this);

		mMeetingVideoView.setWidth(width);
		mMeetingVideoView.setHeight(height);

		// A tap on the local or any remote video cell shows the menus again and restarts the hide
		// timer.
		mMeetingVideoView.setmOnVideoViewClick(new MeetingVideoView.OnVideoViewClick() {
			@Override
			public void onLocalVideoView(View localVideoView) {
				setTouchVideoView();
			}

			@Override
			public void VideoCellView(View videoCellView) {
				setTouchVideoView();
			}

		});
	}
	/**
	 * Same behaviour as onTouchEvent for taps on video cells: restart the countdown and, if the
	 * right menu is gone, fade both menus back in over one second.
	 */
	private void setTouchVideoView(){
		countTimeThread.reset();
		if (topMenuView != null && rightMenuView != null) {
			boolean menuShow = rightMenuView.getVisibility() == View.VISIBLE ? true : false;
			if (!menuShow) {
				topMenuView.setVisibleView();
				// Clearing the listener keeps the GONE step that hideTopAndRightMenu attached from
				// being tied to this fade-in.
				rightMenuView.animate().alpha(1f).setDuration(1000).setListener(null);
				rightMenuView.setVisibility(View.VISIBLE);
			}
		}
	}
	private void hideSoftKeyboard() {
		if (this.getCurrentFocus() != null) {
			((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}
	}

	private void releaseResource() {
		mMeetingVideoView.destroy();
	}

	private boolean isFinish = false;
	private boolean isHomeClick = false;
	@Override
	public void onClick(View v) {
		int id = v.getId();
	}

	@Override
	public void handDrop() {
		MessageHandlerUtil.updateMeetingEntity(meetingId);
		NemoSDK.getInstance().hangup();
		isFinish = true;
		finish();
	}

	@Override
	public void switchCamera(ImageView imageView, TextView cameraText) {
		foregroundCamera = !foregroundCamera;
		NemoSDK.getInstance().switchCamera(foregroundCamera);
	}

	@Override
	public void switchMicMute(ImageView imageView, TextView microphoneText) {
		micMute = !micMute;
		if (micMute) {
			imageView.setImageResource(R.drawable.ic_toolbar_mic_muted);
			imageView.setBackgroundResource(R.drawable.bg_toolbar_only_white_pressed);
		} else {
			imageView.setImageResource(R.drawable.ic_toolbar_mic);
			imageView.setBackgroundResource(R.drawable.bg_toolbar_white_pressed);
			microphoneText.setTextColor(Color.WHITE);
		}
		NemoSDK.getInstance().enableMic(micMute, true);

		if (null != mMeetingVideoView) {
			mMeetingVideoView.setMicMute(micMute);
		}
	}

	@Override
	public void switchVideoStream(ImageView imageView, TextView audioOrVideoText) {
		audioMode = !audioMode;
		if (!audioMode) {
			imageView.setImageResource(R.drawable.ic_toolbar_audio_only);
			imageView.setBackgroundResource(R.drawable.bg_toolbar_white_pressed);
			audioOrVideoText.setTextColor(Color.WHITE);
		} else {
			imageView.setImageResource(R.drawable.ic_toolbar_audio_only_pressed);
			imageView.setBackgroundResource(R.drawable.bg_toolbar_only_white_pressed);
		}
		NemoSDK.getInstance().switchCallMode(audioMode);
		if (null != mMeetingVideoView) {
			mMeetingVideoView.setAudioMode(audioMode);
			mMeetingVideoView.setAllAudioMode(audioMode);
		}
	}

	@Override
	public void invintMember(View view) {  //邀请他人
		selectView = view;
		selectMenuIndex = 4;
		getMembers();
	}

	@Override
	public void removeMember(View view) {// 移除会议成员
		selectView = view;
		selectMenuIndex = 2;
		getMembers();
	}

	@Override
	public void warnMember(View view) {// 隐藏菜单并截图
		hideTopAndRightMenu();
		shotcutImg();
	}

	private void shotCut() {
		View view = getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache(true);
		Bitmap temBitmap = convertViewToBitmap(view);
		try {
			String meetingId_time = meetingId + "_" + System.currentTimeMillis();
			File appDir = new File(FilePathConstants.APP_IMAGE_CACHE_PATH, meetingId_time + ".jpg");
			FileOutputStream fos = new FileOutputStream(appDir);
			//压缩bitmap到输出流中
			temBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {

		}

	}

	public Bitmap convertViewToBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredHeight(), view.getMeasuredWidth());
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}

	private GlobalScreenshot screenshot;
	/**
	 * Saves the frame of the first remote video cell, or of the local cell when no remote cell
	 * exists, to the image cache and the gallery.
	 */
	private void shotcutImg(){
		if(mMeetingVideoView == null) return;
  		List<VideoGroupView> videoGroupViews = mMeetingVideoView.getmVideoViews();
		VideoCellView videoCellView = null;
		if(videoGroupViews.size() > 0){
			videoCellView = videoGroupViews.get(0).mVideoCellView;
		} else {
			videoCellView = mMeetingVideoView.getLocalVideoView().mVideoCellView;
		}
		// Created once and reused on later captures.
		if(screenshot == null) {
			screenshot = new GlobalScreenshot(this);
		}
		screenshot.takeScreenshot(getWindow().getDecorView(), new Runnable() {
			@Override
			public void run() {

			}
		}, true, true);

		// Taken after the screenshot call; a null frame ends the method without writing anything.
		Bitmap tempBitmap = videoCellView.getBitmap();

		if (tempBitmap == null) {
			return;
		}

		// The bitmap is taken on the calling thread. The file is written on an io thread and the
		// stream is closed in the subscriber. If the file cannot be opened, the null fos ends the
		// stream with an error, which the second consumer drops: nothing is saved.
		Observable.just(tempBitmap)
				.subscribeOn(Schedulers.newThread())
				.observeOn(Schedulers.io(), false, 100)
				.map(new Function<Bitmap, FileOutputStream>() {
					@Override
					public FileOutputStream apply(Bitmap bitmap) throws Exception {
						FileOutputStream fos = null;
						try {
							// The file name is the meeting id and the current millisecond time,
							// for example 42_1700000000000.jpg for meeting 42.
							String meetingId_time = meetingId + "_" + System.currentTimeMillis();
							File appDir = new File(FilePathConstants.APP_IMAGE_CACHE_PATH, meetingId_time + ".jpg");
							fos = new FileOutputStream(appDir);
							//压缩bitmap到输出流中
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
							// The same frame is also saved to the gallery, besides the cache file.
							ActivityManagerUtil.saveImageToGallery(MeetingVideoActivity.this, bitmap);
						} catch (FileNotFoundException ignored) {
						}
						return fos;
					}
				})
				.subscribe(new Consumer<FileOutputStream>() {
					@Override
					public void accept(FileOutputStream fos) throws Exception {
						if(fos != null) {
							try {
								fos.flush();
								fos.close();
							} catch (Exception ignored) {
							}
						}
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable ignored) throws Exception {
					}
				});
	}
	/**
	 * Hides the top menu and fades the right menu to alpha 0 over one second. Only when the fade
	 * ends is it set GONE, so a touch during the fade still sees it as VISIBLE and does not bring
	 * it back.
	 */
	public void hideTopAndRightMenu() {
		if (topMenuView != null) {
			topMenuView.setHideView();
		}
		if (rightMenuView != null && rightMenuView.getVisibility() == View.VISIBLE) {
			rightMenuView.animate().alpha(0f).setDuration(1000).setListener(new Animator.AnimatorListener() {
				@Override public void onAnimationStart(Animator animation) {

				}

				@Override public void onAnimationEnd(Animator animation) {
					rightMenuView.setVisibility(View.GONE);
				}

				@Override public void onAnimationCancel(Animator animation) {

				}

				@Override public void onAnimationRepeat(Animator animation) {

				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch restarts the countdown. An ACTION_DOWN while the right menu is GONE shows
		// both menus and consumes the event; any other touch goes to the default handling.
		countTimeThread.reset();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (topMenuView != null && rightMenuView != null) {
				boolean menuShow = rightMenuView.getVisibility() == View.VISIBLE ? true : false;
				if (!menuShow) {
					topMenuView.setVisibleView();
					rightMenuView.animate().alpha(1f).setDuration(1000).setListener(null);
					rightMenuView.setVisibility(View.VISIBLE);
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Polls once a second and asks mHandler to hide the menus once the window since the last reset
	 * has passed. With a 5000 ms window and a reset at t=0, the hide is sent at the first check
	 * after 5 s, at about 5 to 6 s. The window then restarts, so hide requests repeat every few
	 * seconds while nobody touches the screen. As a daemon thread it does not keep the process
	 * alive.
	 */
	class CountTimeThread extends Thread {

		private long startVisibleTime;
		private long maxVisibleTime;

		public CountTimeThread(int visibleSecond) {
			super();
			// Computed in int, so 5 becomes 5000 and 100 becomes 100000.
			maxVisibleTime = visibleSecond * 1000;
			this.setDaemon(true);
		}

		/**
		 *重新计时
		 */
		private synchronized void reset() {
			startVisibleTime = System.currentTimeMillis();
		}

		/**
		 *设置隐藏前的显示时长
		 */
		private synchronized void resetSecond(int visibleSecond) {
			// Only the length changes; startVisibleTime keeps its value, so after a popup held
			// open for 30 s without touches, going back to 5000 ms makes the next check hide the
			// menus.
			maxVisibleTime = visibleSecond * 1000;
		}

		@Override
		public void run() {
			startVisibleTime = System.currentTimeMillis();
			while (true) {
				if (startVisibleTime + maxVisibleTime < System.currentTimeMillis()) {
					mHandler.sendHideControllMessage();
					// Restarts the window after each hide request.
					startVisibleTime = System.currentTimeMillis();
				}
				try {
					Thread.sleep(1000);
				} catch (Exception exception) {
					// Interrupted by onDestroy: the timer ends with the screen.
					return;
				}
			}
		}
	}

	private void startCountTimeThread() {
		// Replaces any earlier thread reference with a fresh one; onDestroy interrupts only the
		// current one.
		countTimeThread = null;
		countTimeThread = new CountTimeThread(visibleTimeSecond);
		countTimeThread.start();
	}

	private void stopCountTimerThread(int visibleTimeSecond) {
		// Only changes the thread's window length; the thread keeps running.
		if (countTimeThread != null) {
			countTimeThread.resetSecond(visibleTimeSecond);
		}
	}

	// 查询在线成员
	@Override
	public void findMember(View view) {
		// Sets index 1; the 601 reply opens the warn popup listing online members.
		selectView = view;
		selectMenuIndex = 1;
		getMembers();// 查询成员
	}

	@Override
	public void remove(int position, MpMeetingMember meetingMember) { //移除成员
		deleteMemeber(position, meetingMember);
	}

	@Override
	public void invite(int position, MpMeetingMember meetingMember) {

	}

	@Override
	public void warnAnyBody(int position, MpMeetingMember meetingMember) {
		// 警告某个成员
		urgeMember(position, meetingMember);
	}

	/**
	 * Opens the member popup anchored to the given view. Its clicks come back to remove and
	 * warnAnyBody here. The hide window is raised to 100 s while it is open and set back to 5 s
	 * when it is dismissed.
	 */
	private void showPopWindow(View parent, List<MpMeetingMember> meetingMemberList, String memberType) {
		builder = null;
		builder = MenuMemberView.PopupWindowBuilder.getInstance(MeetingVideoActivity.this, meetingMemberList,
				memberType);
		builder.showAtDropLeft(parent);
		builder.getPopupWindow().setmPopWindowClickInter(MeetingVideoActivity.this);
		builder.getPopupWindow().setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override public void onDismiss() {
				stopCountTimerThread(visibleTimeSecond);// 如果关闭，重新开始
			}
		});
		stopCountTimerThread(popVisibleTimeSecond);// 菜单出现时控制条不自动隐藏
	}

	private void deleteSuccessToUpdateAdapterList(int position, MpMeetingMember meetingMember) {
		if (builder != null) {
			builder.removeMemberSuccess(position, meetingMember);
		}
	}

	/**
	 * Sends request 766 with a one-member list and removes the row from the open popup right away,
	 * without waiting for the reply. Null members or a missing meeting id send nothing.
	 */
	private void deleteMemeber(int position, MpMeetingMember meetingMember) { // 删除成员
		if(meetingMember != null && meetingId > 0){
			List<MpMeetingMember> members = new ArrayList<>();
			members.add(meetingMember);
			VPClient.sendRequest(766, new Object[] { "meetingId", meetingId, "userId", VPClient.getUserId(), "members", members });
			deleteSuccessToUpdateAdapterList(position, meetingMember);

		}
	}

	/**
	 * Sends request 767 for the single chosen member; the reply only shows a toast.
	 */
	private void urgeMember(int position, MpMeetingMember meetingMember) { // 警告某个成员
		if(meetingMember != null && meetingId > 0){
			List<MpMeetingMember> members = new ArrayList<>();
			members.add(meetingMember);
			VPClient.sendRequest(767, new Object[] { "meetingId", meetingId, "userId", VPClient.getUserId(), "members", members });
		}
	}

	/**
	 * Request 601 returns the meeting, its members and its status to
	 * queryMeetingListCompleteSuccess.
	 */
	private void getMembers() {
		if (meetingId > 0) {
			VPClient.sendRequest(601,
					new Object[] { "meetingId", meetingId, "userId", VPClient.getUserId() });
		}
	}

	/**
	 * Each id maps to the name of one of the public handler methods below. All four ids share
	 * queryMeetingListCompleteFail as their error handler.
	 */
	@Override
	protected void registerRequestHandler() {
		requestCompleteListener.put(601,
				"queryMeetingListCompleteSuccess");
		requestErrorListener.put(601, "queryMeetingListCompleteFail");
		requestCompleteListener.put(766,
				"deleteMemberCompleteSuccess");// 删除会议成员后的回调
		requestErrorListener.put(766, "queryMeetingListCompleteFail");

		requestCompleteListener.put(767,
				"urgeMemberCompleteSuccess");// 警告某个成员
		requestErrorListener.put(767, "queryMeetingListCompleteFail");

		requestCompleteListener.put(765,
				"addMemberCompleteSuccess");// 添加会议成员
		requestErrorListener.put(765, "queryMeetingListCompleteFail");
	}

	/**
	 * An errCode of "S" in any letter case counts as success; any other code shows the server's
	 * errMsg.
	 */
	public void addMemberCompleteSuccess(HashMap<String, Object> data) {

		hideMask();
		if (data != null && data.size() > 0) {
			String errMsg = (String) data.get("errMsg");
			String errCode = (String) data.get("errCode");
			if (errCode.equalsIgnoreCase("S")) {
				toast(getString(R.string.meeting_add_member_success));
			} else {
				toast(errMsg);
			}
		}
	}

	public void urgeMemberCompleteSuccess(HashMap<String, Object> data) {
		hideMask();
		toast(getString(R.string.meeting_urge_member_success));
	}

	public void deleteMemberCompleteSuccess(HashMap<String, Object> data) {
		hideMask();
		toast(getString(R.string.meeting_remove_member_success));
	}

	/**
	 * A NoConnectionError replaces the message with the no-network text, and an empty message
	 * falls back to the generic error text. The message is written back into the event before it
	 * is shown.
	 */
	public void queryMeetingListCompleteFail(RequestErrorEvent errorEvent) {
		hideMask();
		if (errorEvent != null && errorEvent.exception != null
				&& errorEvent.exception instanceof NoConnectionError) {
			errorEvent.errMsg = getString(R.string.request_nonetwork);
		}
		if (TextUtils.isEmpty(errorEvent.errMsg)) {
			errorEvent.errMsg = getString(R.string.request_error);
		}
		Toast.makeText(MeetingVideoActivity.this, errorEvent.errMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Drops replies for another meeting. Otherwise it refills the online and offline lists from
	 * scratch, opens any pending member action and updates the status line.
	 */
	public void queryMeetingListCompleteSuccess(HashMap<String, Object> data) {
		hideMask();
		if (data != null && data.size() > 0) {
			mpMeetings = (MpMeetings) data.get("meeting");
			if(meetingId != mpMeetings.meetingId){
				return;
			}
			topMenuView.setMpMeetings(mpMeetings);

			List<MpMeetingMember> membersList = (List<MpMeetingMember>) data.get("members");
			meetingStatus = (String) data.get("meetingStatus");
			notifyMembers = membersList;
			// Cleared first so repeated queries do not pile up duplicate members.
			inMeetingMembers.clear();
			offLineMeetingMembers.clear();

			setAsk4Leave(membersList);
			showRightMenuBuilder();// 查寻成功后才弹出

			setMeetingStatus();
		}
	}

	/**
	 * PENDING also hides the meeting timer. Any status other than PENDING, MEETING or COMPLETE,
	 * including null, shows the cancelled text.
	 */
	private void setMeetingStatus(){
		if ("PENDING".equalsIgnoreCase(meetingStatus)) { // 会议等待中
			topMenuView.setMeetingStatus(getString(R.string.meeting_not_begin_str));
			topMenuView.setTimeInVisible();
		} else if ("MEETING".equalsIgnoreCase(meetingStatus)) { // 会议被准备中
			topMenuView.setMeetingStatus(getString(R.string.meeting_not_ing_ready_str));
		} else if ("COMPLETE".equalsIgnoreCase(meetingStatus)) { // 会议已结束
			topMenuView.setMeetingStatus(getString(R.string.meeting_not_aready_gone_str));
		} else { // 该会议被取消
			topMenuView.setMeetingStatus(getString(R.string.meeting_not_aready_cancel_str));
		}
	}

	/**
	 * Runs only after a fresh member list has arrived. Each branch resets the index, so one action
	 * opens one popup.
	 */
	private void showRightMenuBuilder() {
		if (selectView == null) {
			return;
		}
		if (selectMenuIndex == 1) {
			showPopWindow(getLayoutInflater().inflate(R.layout.meeting_video_layout, null), inMeetingMembers,
					MeetingMessageType.MEETING_VIDEO_WARN_MEMBER_MENU);// 警告
			selectMenuIndex = 0;
		} else if (selectMenuIndex == 2) {
			showPopWindow(getLayoutInflater().inflate(R.layout.meeting_video_layout, null), inMeetingMembers,
					MeetingMessageType.MEETING_VIDEO_REMOVE_MEMBER_MENU);// 移除
			selectMenuIndex = 0;
		} else if (selectMenuIndex == 3) {
			showPopWindow(getLayoutInflater().inflate(R.layout.meeting_video_layout, null), inMeetingMembers,
					MeetingMessageType.MEETING_VIDEO_MEMBER_MENU);
			selectMenuIndex = 0;
		} else if (selectMenuIndex == 4) {// 邀请人员  可以选择在线和离线的
			// The selection comes back through onActivityResult with REQUEST_CODE_ADD.
			turnToMpGroupMembers(inMeetingMembers);
			VPClient.getInstance().getSelectContactManager().addMeetingMembers(MeetingVideoActivity.this,
					"MEETING", REQUEST_CODE_ADD, requestMemberList, 100L);
			selectMenuIndex = 0;
		}
	}

	/**
	 * ASK4LEAVE  不需要这个人，需要删除
	 *
	 * @param meetingMembers
	 */
	private List<MpMeetingMember> setAsk4Leave(List<MpMeetingMember> meetingMembers) {
		for (int i = 0; i < meetingMembers.size(); i++) {
			MpMeetingMember member = meetingMembers.get(i);
			if ("ASK4LEAVE".equalsIgnoreCase(member.acceptStatus)) {// 不得不离开
				meetingMembers.remove(i);
				i--;
				// Only the current user's own leave entry is stored locally.
				if (member.memberSourceId == VPClient.getUserId())// 添加“你”已离开
				{
					DAOUtils.saveEntity(member, 8);
				}
			}
			else
            {
				inMeetingMembers.add(member);
			}
			if (member.OL.equalsIgnoreCase("N"))// 离线
			{
				offLineMeetingMembers.add(member);
			}
		}
		return meetingMembers;
	}

	@Override
	public void onContentStateChanged(NemoSDKListener.ContentState state) {
		// The shared-content image is visible only while content sharing is in the ON_START state.
		if (NemoSDKListener.ContentState.ON_START == state) {
			mContent.setVisibility(View.VISIBLE);
		} else {
			mContent.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNewContentReceive(Bitmap bitmap) {
		mContent.setImageBitmap(bitmap);
	}

	@Override
	public void onCallStateChange(NemoSDKListener.CallState calltate, String reason) {
		MeetingCallStateChangeUtil.handlerCallStateChange(calltate, reason, MeetingVideoActivity.this);
	}

	@Override
	public void onVideoDataSourceChange(List<VideoInfo> infoList) {
		// Moves the view work onto the main thread. Reverses the received list in place, then
		// either lays out the cells or, for an empty list, switches to the no-member display and
		// stops rendering.
		Observable.just(infoList).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<List<VideoInfo>>() {
			@Override public void accept(List<VideoInfo> videoInfos) throws Exception {
				Collections.reverse(videoInfos);
				if (videoInfos.size() > 0) {
					mMeetingVideoView.setOffNoMember(false);
					mMeetingVideoView.setLayoutInfos(videoInfos);
					mMeetingVideoView.requestLayout();
				} else {
					mMeetingVideoView.setOffNoMember(true);
					mMeetingVideoView.requestLayout();
					mMeetingVideoView.stopRender();
				}
			}
		});
	}
	@Override
	public void onCallFailed(int sipStatusCode) {

	}

	@Override
	public void MeetingConnect() {
			// 视频会议已接通
		MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_CONNECTED;
	}

	@Override
	public void MeetingDiconnectBusy(NemoSDKListener.CallState calltate, String reason) {
		// 会议占线状态
		releaseResource();
		MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_DISCONNECTED;
		MessageHandlerUtil.updateMeetingEntity(meetingId);
	}

	@Override
	public void MeetingDiconnectCancel(NemoSDKListener.CallState calltate, String reason) {
		// 会议取消状态
		releaseResource();
		MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_DISCONNECTED;
		MessageHandlerUtil.updateMeetingEntity(meetingId);
	}

	@Override
	public void MeetingConnectingSucces() {
		// 会议正在连接呼叫
		MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_PROCESSING;
		hideSoftKeyboard();
	}

	/**
	 * Builds a new list each call. Each member id is copied as a decimal string, for example 1234
	 * becomes "1234", with sourceCode "USER".
	 */
	private void turnToMpGroupMembers(List<MpMeetingMember> meetingMembers) { // 转换成展示的数据
		requestMemberList = new ArrayList<>();
		for (int i = 0; i < meetingMembers.size(); i++) {
			MpMeetingMember member = meetingMembers.get(i);
			MpGroupMembers groupMember = new MpGroupMembers();
			groupMember.memberAvatar = member.memberAvatar;
			groupMember.sourceId = "" + member.memberSourceId;
			groupMember.memberId = member.memberId;
			groupMember.createdBy = member.createdBy;
			groupMember.creationDate = member.creationDate;
			groupMember.sourceCode = "USER";
			groupMember.memberName = member.memberName;
			requestMemberList.add(groupMember);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a confirmed contact-picker result is handled; its "contact" extra holds the
		// selected contacts.
		if (REQUEST_CODE_ADD == requestCode && resultCode == RESULT_OK) {
			List<SelectedModel> selectedModels = (List<SelectedModel>) data
					.getSerializableExtra("contact");

			List<MpMeetingMember> addMeetingMembers = addMeetingMember(selectedModels);
			addPersonToMeeting(addMeetingMembers);
		}

	}

	/**
	 * Clears users and rebuilds it in step with the returned members. Entries with modelId 0 are
	 * skipped, and a null or empty selection gives an empty list.
	 */
	private List<MpMeetingMember> addMeetingMember(List<SelectedModel> selectedModels) {
		List<MpMeetingMember> members = new ArrayList<>();
		users.clear();
		if (selectedModels != null && selectedModels.size() > 0) {
			for (int i = 0; i < selectedModels.size(); i++) {
				SelectedModel selectedModel = selectedModels.get(i);
				MpUsers mpUsers = new MpUsers();
				MpMeetingMember member = new MpMeetingMember();
				if (selectedModel.getModelId() != 0) {
					member.memberSourceId = selectedModel.getContactId();
					member.memberType = "USER";
					members.add(member);

					mpUsers.userId = selectedModel.getContactId();
					users.add(mpUsers);
				}
			}
		}
		return members;
	}

	private void addPersonToMeeting(List<MpMeetingMember> members) {
		// An empty selection sends no request.
		if (members.size() == 0) {
			return;
		}
		VPClient.sendRequest(765,
				new Object[] { "meetingId", meetingId, "userId", VPClient.getUserId(), "members", members, "users", users });
	}

	/**
	 * Closes this screen when a DELECTMEMBERVIDEO message names this meeting's id; messages for
	 * other meetings are ignored.
	 */
	@Subscribe
	public void onEventMainThread(MsgCallBackEvent event) {
		if (event != null && !TextUtils.isEmpty(event.getCallBackResult())
				&& event.getCallBackResult().equals("DELECTMEMBERVIDEO")
				&& event.getMsgHis() != null) {
			MpSvrMsgHis svrMsgHis = (MpSvrMsgHis) event.getMsgHis();
			String messageContent = svrMsgHis.messageContent;

			if (!TextUtils.isEmpty(messageContent)) {
				MessageContent content = MessageHandlerUtil.turnToMessageContent(messageContent);
				if (content != null && content.meetingId.longValue() == meetingId) {
					finish();
				}
			}
		}
	}
}
