/*
 * Shows a video meeting as one local cell and a strip of remote participant cells. Each
 * participant is drawn by a group of children: a VideoCellView, a background image, a muted-mic
 * icon, an avatar image and a name label. setLayoutInfos syncs the remote groups with a list of
 * VideoInfo, and onLayout places every group according to its full-screen, video-mute, audio-mute
 * and all-audio flags. Thumbnails run along the bottom in fifths of the width. Frames are
 * requested by main-looper runnables that re-post themselves about every 66 ms, so stopRender,
 * stopLocalFrameRender or destroy must end them.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvirex.sdk.otf.NemoSDK;
import com.valvirex.sdk.otf.VideoInfo;
import com.dorlaria.R;
import com.dorlaria.app.VPClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeetingVideoView extends RelativeLayout {
	/**
	 * Besides its name, onLayout uses this value as the cap on how many remote groups it places.
	 */
	public static final int LOCAL_VIEW_ID = 99;
	private static final String TAG = MeetingVideoView.class.getSimpleName();
	/**
	 * Remote groups in display order. A group's index chooses its thumbnail column, and clicking a
	 * group moves it to index 0.
	 */
	private List<VideoGroupView> mVideoViews = new ArrayList<VideoGroupView>();
	private List<ImageView> imageViews = new ArrayList<ImageView>();
	private OnVideoViewClick mOnVideoViewClick;
	/**
	 * When true, setLocalVideoViewLayout stretches the local cell over the whole view after its
	 * other placement.
	 */
	private boolean isOffNoMember = false;
	private VideoGroupView localVideoView;
	/**
	 * Bound to the main looper, so both render loops and their requestRender calls run on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private ImageView localImgBg;
	/**
	 * Set only through setWidth, not from measurement. The value 1280 selects a slightly different
	 * right edge for the muted-mic icon.
	 */
	private int width;
	private int height;
	/**
	 * When set, the override blocks at the end of both layout methods replace video thumbnails
	 * with avatar tiles.
	 */
	private boolean isAllAudioMode;
	/**
	 * Asks each remote cell to render and then calls requestRender, which posts this runnable
	 * again. The result is a loop that lasts until stopRender or destroy removes it.
	 */
	private Runnable drawVideoFrameRunnable = new Runnable() {
		@Override
		public void run() {
			for (VideoGroupView videoView : mVideoViews) {
				videoView.mVideoCellView.requestRender();
			}
			requestRender();
		}
	};

	/**
	 * Local-only render loop. requestLocalVideoRender posts it again, so it keeps running until
	 * stopLocalFrameRender or destroy removes it.
	 */
	private Runnable drawLocalVideoFrameRunnable = new Runnable() {
		@Override
		public void run() {
			localVideoView.mVideoCellView.requestRender();
			requestLocalVideoRender();
		}
	};
	public MeetingVideoView(Context context) {
		super(context);
		init();
	}

	public MeetingVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Builds the local group, which gets the SDK's local stream ID. Children are added in this
	 * order, and the layout methods later fix the drawing order with bringToFront. localImgBg is
	 * added here but is not part of the group.
	 */
	private void init() {
		final VideoCellView mVideoCellView = new VideoCellView(getContext());
		mVideoCellView.setSourceID(NemoSDK.getInstance().getLocalVideoStreamID());
		mVideoCellView.setContent(false);
		addView(mVideoCellView);
		final ImageView img_bg = new ImageView(getContext());
		img_bg.setBackgroundResource(R.drawable.bg_cell_state_big);
		addView(img_bg);
		final ImageView voiceImg_bg = new ImageView(getContext());
		voiceImg_bg.setBackgroundResource(R.drawable.ic_toolbar_mic_muted);
		addView(voiceImg_bg);
		final ImageView headImgBg = new ImageView(getContext());
		headImgBg.setBackgroundResource(R.drawable.ic_contact_detail_user_capture);
		addView(headImgBg);
		final TextView nameTv = new TextView(getContext());
		nameTv.setText(getUserLocalName());
		nameTv.setTextColor(Color.WHITE);
		nameTv.setTextSize(10);
		addView(nameTv);
		localVideoView = new VideoGroupView(mVideoCellView, voiceImg_bg, img_bg, headImgBg, nameTv);

		localImgBg=new ImageView(getContext());
		localImgBg.setBackgroundResource(R.drawable.bg_cell_state_big);
		addView(localImgBg);
		// The switch callback does not change full-screen state. It only forwards the view to the
		// listener.
		localVideoView.setmOnSwitchClickListner(new VideoGroupView.OnSwitchClickListner() {
			@Override
			public void onClick(View v,VideoGroupView video) {
				if (mOnVideoViewClick != null) {
					mOnVideoViewClick.VideoCellView(v);
				}
			}
		});

		// All four local children share this behaviour: clear full screen on the remote groups,
		// then make the local cell full screen. setNoFullScreen does not touch the local cell, so
		// only a remote click clears its flag.
		voiceImg_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNoFullScreen();
				mVideoCellView.setFullScreen(true);
				requestLayout();
				requestRender();
				if (mOnVideoViewClick != null) {
					mOnVideoViewClick.VideoCellView(v);
				}
			}
		});
		img_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNoFullScreen();
				mVideoCellView.setFullScreen(true);
				requestLayout();
				requestRender();
				if (mOnVideoViewClick != null) {
					mOnVideoViewClick.VideoCellView(v);
				}
			}
		});
		headImgBg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNoFullScreen();
				mVideoCellView.setFullScreen(true);
				requestLayout();
				requestRender();
				if (mOnVideoViewClick != null) {
					mOnVideoViewClick.VideoCellView(v);
				}
			}
		});
		mVideoCellView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNoFullScreen();
				mVideoCellView.setFullScreen(true);
				requestLayout();
				requestRender();
				if (mOnVideoViewClick != null) {
					mOnVideoViewClick.VideoCellView(v);
				}
			}
		});
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Remote groups are placed first and the local group last. That way the local group's
		// bringToFront calls run last and its children sit above the remote children.
		int count = Math.min(mVideoViews.size(), LOCAL_VIEW_ID);
		Log.i(TAG, "layout cell count " + count);
		for (int i = 0; i < count; i++) {
			Log.i(TAG, "layout full screen child");
			setVideoViewLayout(i, l, t, r, b, mVideoViews.get(i));
		}
		Log.i(TAG, "layout local item");
		setLocalVideoViewLayout(l, t, r, b, localVideoView);
	}

	/**
	 * The local thumbnail rectangle is (l+30, b*3/4 - t/4, (r+l)/5, b). For l=0, t=0, r=1280,
	 * b=720 this gives (30, 540, 256, 720). Children are hidden by laying them out as 0,0,0,0
	 * instead of being removed or made invisible.
	 */
	private void setLocalVideoViewLayout(int l, int t, int r, int b, VideoGroupView localView) {
		if (localView == null) return;
		if (localView.mVideoCellView == null) return;
		// Thumbnail with video on: the cell fills the rectangle. If audio is muted, the mic icon
		// is placed over the cell from l+200. With width 1280 and the example bounds, the icon
		// gets (200, 548, 256, 610).
		if (!localView.mVideoCellView.isFullScreen()) {
			if (!localView.mVideoCellView.isVideoMute()) {
				localView.mVideoCellView.layout(l+30, b * 3 / 4 - t / 4,
						(r + l) / 5, b);
				if(!localView.mVideoCellView.isAudioMute()){
					localView.remote_img_bg.layout(0, 0, 0, 0);
					localView.remote_voiceImg_bg.layout(0, 0, 0, 0);
					localView.mVideoCellView.bringToFront();
				}else {
					localView.remote_img_bg.layout(0, 0, 0, 0);
					if(width==1280) {
						localView.remote_voiceImg_bg.layout(l + 200, b * 3 / 4 - t / 4 + 8,
								(r + l) / 5, b - 110);
					}else {
						localView.remote_voiceImg_bg.layout(l + 200, b * 3 / 4 - t / 4 + 8,
								(r + l) / 5 - 5, b - 110);
					}
					localView.mVideoCellView.bringToFront();
					localView.remote_voiceImg_bg.bringToFront();
				}
			} else {
				localView.mVideoCellView.layout(0, 0, 0, 0);
				localView.remote_voiceImg_bg.layout(0, 0, 0, 0);
				if(!localView.mVideoCellView.isAudioMute()){
					localView.remote_voiceImg_bg.layout(0, 0, 0, 0);
				}
				localView.remote_img_bg.layout(l+30, b * 3 / 4 - t / 4,
						(r + l) / 5, b);
				localView.remote_img_bg.bringToFront();

				localView.headImgBg.layout(((r + l) / 5 - l) / 3 + l, b * 3 / 4 - t / 4 + (b - (b * 3 / 4 - t / 4)) / 4,
						(r + l) / 5 - (((r + l) / 5 - l) / 3), b - (b - (b * 3 / 4 - t / 4)) / 3);
				localView.headImgBg.bringToFront();

				localView.nameTv.layout(((r + l) / 5 - l) / 3 + l, localView.headImgBg.getBottom() + (b - localView.headImgBg.getBottom()) / 5,
						(r + l) / 5 - (((r + l) / 5 - l) / 3), b - (b - localView.headImgBg.getBottom()) / 5);
				localView.nameTv.bringToFront();
			}
		} else {
			localView.headImgBg.layout(0, 0, 0, 0);
			if (!localView.mVideoCellView.isVideoMute()) {
				localView.remote_voiceImg_bg.layout(0, 0, 0, 0);
				localView.remote_img_bg.layout(0, 0, 0, 0);
				localView.mVideoCellView.layout(l, t, r, b);
			}else {
				localView.remote_voiceImg_bg.layout(l+100, t+100,
						l+100+20, t+100+30);
				localView.headImgBg.bringToFront();
				localView.remote_img_bg.layout(l, t, r, b);
				localView.mVideoCellView.layout(0, 0, 0, 0);
				localView.remote_img_bg.bringToFront();
				localView.headImgBg.layout(l + 30, t + 30,
						l + 30 + 120, t + 30+120);
				localView.headImgBg.bringToFront();
				localView.nameTv.layout(localView.headImgBg.getRight()+50, t+30+localView.headImgBg.getHeight()/3,
						localView.headImgBg.getRight()+100+localView.headImgBg.getWidth(), t+30+ localView.headImgBg.getHeight());
				localView.nameTv.bringToFront();
			}
		}
		// Runs after the branches above and overrides them. With no remote groups, or when
		// isOffNoMember is set, the local video fills the view and is drawn on top.
		if(isOffNoMember||mVideoViews.size()==0){
			localView.remote_voiceImg_bg.layout(0, 0, 0, 0);
			localView.mVideoCellView.layout(l, t, r, b);
			localView.remote_img_bg.layout(0, 0, 0, 0);
			localView.mVideoCellView.bringToFront();
		}
		// Runs last, so all-audio mode wins over the earlier placements, including the no-member
		// override, whenever the local cell is not full screen.
		if (!localView.mVideoCellView.isFullScreen()) {
			if(isAllAudioMode) {
				localView.mVideoCellView.layout(0, 0, 0, 0);
				localView.remote_voiceImg_bg.layout(0, 0, 0, 0);
				localView.remote_img_bg.layout(l+30, b * 3 / 4 - t / 4,
						(r + l) / 5, b);
				localView.remote_img_bg.bringToFront();
				localView.headImgBg.layout(((r + l) / 5 - l) / 3 + l, b * 3 / 4 - t / 4 + (b - (b * 3 / 4 - t / 4)) / 4,
						(r + l) / 5 - (((r + l) / 5 - l) / 3), b - (b - (b * 3 / 4 - t / 4)) / 3);
				localView.headImgBg.bringToFront();

				localView.nameTv.layout(((r + l) / 5 - l) / 3 + l, localView.headImgBg.getBottom() + (b - localView.headImgBg.getBottom()) / 5,
						(r + l) / 5 - (((r + l) / 5 - l) / 3), b - (b - localView.headImgBg.getBottom()) / 5);
				localView.nameTv.bringToFront();
			}
		}else{
			if(isAllAudioMode) {
				localView.remote_img_bg.layout(l, t, r, b);
			}
		}
	}

	/**
	 * Column i starts at l + 20 + (r-l)/5*i and is (r-l)/5 wide. For l=0, r=1280 the column width
	 * is 256, so index 1 puts the cell at x 306..532. The avatar and name are collapsed first, so
	 * only the branches that need them show them.
	 */
	private void setVideoViewLayout(int index, int l, int t, int r, int b, VideoGroupView videoView) {
		if (videoView == null) return;
		if (videoView.mVideoCellView == null) return;
		videoView.headImgBg.layout(0,0,0,0);
		videoView.nameTv.layout(0,0,0,0);
		if (!videoView.mVideoCellView.isVideoMute()) {
			// A full-screen remote cell with video takes the whole view. Its mic icon is not
			// repositioned here.
			if(videoView.mVideoCellView.isFullScreen()){
				videoView.mVideoCellView.layout(l, t, r, b);
				videoView.remote_img_bg.layout(0,0,0,0);
			}else {
				videoView.mVideoCellView.layout(l + 20 + (r - l) / 5 * index + 30, b * 3 / 4 - t / 4,
						l + 20 + (r - l) / 5 * (index + 1), b);
				if(!videoView.mVideoCellView.isAudioMute()){
					videoView.remote_img_bg.layout(0, 0, 0, 0);
					videoView.remote_voiceImg_bg.layout(0, 0, 0, 0);
					videoView.mVideoCellView.bringToFront();
				}else {
					videoView.remote_img_bg.layout(0, 0, 0, 0);
					if(width==1280) {
						videoView.remote_voiceImg_bg.layout(l + 20 + (r - l) / 5 * index + 200, b * 3 / 4 - t / 4 + 8,
								l + 20 + (r - l) / 5 * (index + 1) + 5, b - 110);
					}else {
						videoView.remote_voiceImg_bg.layout(l + 20 + (r - l) / 5 * index + 200, b * 3 / 4 - t / 4 + 8,
								l + 20 + (r - l) / 5 * (index + 1) - 5, b - 110);
					}
					videoView.mVideoCellView.bringToFront();
					videoView.remote_voiceImg_bg.bringToFront();
				}
			}
		} else {
			// Full-screen muted-video layout uses the same fixed offsets as the local full-screen
			// case: background over all, mic icon at 100,100, 120x120 avatar at 30,30, and the
			// name to its right.
			if(videoView.mVideoCellView.isFullScreen()){
				videoView.remote_img_bg.layout(l, t, r, b);
				videoView.remote_voiceImg_bg.layout(l+100,t+100,
						l+100+20,t+100+30);
				videoView.mVideoCellView.layout(0, 0, 0, 0);
				videoView.headImgBg.bringToFront();

				videoView.headImgBg.layout(l + 30,t + 30,
						l + 30+120, t + 30+120);
				videoView.headImgBg.bringToFront();
				videoView.nameTv.layout(videoView.headImgBg.getRight()+50, t+30+videoView.headImgBg.getHeight()/3,
						videoView.headImgBg.getRight()+100+videoView.headImgBg.getWidth(), t+30+ videoView.headImgBg.getHeight());
				videoView.nameTv.bringToFront();
			}else {
				videoView.mVideoCellView.layout(0, 0, 0, 0);
				// The mic icon is collapsed here only for an unmuted participant who is not at
				// index 0. Otherwise it keeps whatever bounds it last had.
				if (!videoView.mVideoCellView.isAudioMute() && index != 0) {
					videoView.remote_voiceImg_bg.layout(0, 0, 0, 0);
				}
				videoView.remote_img_bg.layout(l + 20 + (r - l) / 5 * index+ 30, b * 3 / 4 - t / 4,
						l + 20 + (r - l) / 5 * (index + 1), b);
				videoView.remote_img_bg.bringToFront();
				// The avatar is inset by a third of the column width on each side. Its top is a
				// quarter of the way down the strip, and its bottom is a quarter of the strip
				// above b.
				videoView.headImgBg.layout(l + 20 + (r - l) / 5 * index + (r - l) / 5 / 3, b * 3 / 4 - t / 4 + (b - (b * 3 / 4 - t / 4)) / 4,
						l + 20 + (r - l) / 5 * (index + 1) - ((r - l) / 5 / 3), b - (b - (b * 3 / 4 - t / 4)) / 4);
				videoView.headImgBg.bringToFront();
				videoView.nameTv.layout(l + 20 + (r - l) / 5 * index + (r - l) / 5 / 3+20, videoView.headImgBg.getBottom() + (b - videoView.headImgBg.getBottom()) / 5,
						l + 20 + (r - l) / 5 * (index + 1) - ((r - l) / 5 / 3), b - (b - videoView.headImgBg.getBottom()) / 5);
				videoView.nameTv.bringToFront();
			}
		}
		// Runs last, like the local override, so all-audio mode turns every non-full-screen remote
		// thumbnail into an avatar tile.
		if (!videoView.mVideoCellView.isFullScreen()) {
			if(isAllAudioMode) {
				videoView.mVideoCellView.layout(0, 0, 0, 0);
				videoView.remote_img_bg.layout(l + 20 + (r - l) / 5 * index+ 30, b * 3 / 4 - t / 4,
						l + 20 + (r - l) / 5 * (index + 1), b);
				videoView.remote_img_bg.bringToFront();
				videoView.headImgBg.layout(l + 20 + (r - l) / 5 * index + (r - l) / 5 / 3, b * 3 / 4 - t / 4 + (b - (b * 3 / 4 - t / 4)) / 4,
						l + 20 + (r - l) / 5 * (index + 1) - ((r - l) / 5 / 3), b - (b - (b * 3 / 4 - t / 4)) / 4);
				videoView.headImgBg.bringToFront();
				videoView.nameTv.layout(l + 20 + (r - l) / 5 * index + (r - l) / 5 / 3+20, videoView.headImgBg.getBottom() + (b - videoView.headImgBg.getBottom()) / 5,
						l + 20 + (r - l) / 5 * (index + 1) - ((r - l) / 5 / 3), b - (b - videoView.headImgBg.getBottom()) / 5);
				videoView.nameTv.bringToFront();
			}
		}else {
			if(isAllAudioMode) {
				videoView.remote_img_bg.layout(l, t, r, b);
			}
		}
	}

	/**
	 * Matching is done by participant ID in two passes. The first pass updates matched groups and
	 * takes unmatched ones out of both the layout and the list; removal from the list happens
	 * after the loop so the iteration is not disturbed. The second pass creates groups for
	 * unmatched infos. A group made earlier in that pass counts as existing, so a duplicate ID
	 * gets only one group. An empty list removes every remote group.
	 */
	public void setLayoutInfos(List<VideoInfo> videoInfos) {
		Log.i(TAG, "video info size is " + videoInfos.size());
		List<VideoGroupView> removeViews = new ArrayList<>();
		List<VideoInfo> addinfos = new ArrayList<>();
		for (VideoGroupView view : mVideoViews) {
			boolean isHave = false;
			for (VideoInfo videoinfo : videoInfos) {
				// Copies source, content and mute flags onto the existing group. New groups from
				// addVoiceImg get only their participant and source IDs, so their flags are first
				// copied on a later call that matches them.
				if (videoinfo.getParticipantId() ==view.mVideoCellView.getParticipantId()) {
					view.mVideoCellView.setSourceID(videoinfo.getDataSourceID());
					view.mVideoCellView.setContent(videoinfo.isContent());
					view.mVideoCellView.setAudioMute(videoinfo.isAudioMute());
					view.mVideoCellView.setVideoMute(videoinfo.isVideoMute());
					isHave = true;
					break;
				}
			}
			if(!isHave) {
				removeViews.add(view);
				removeView(view.mVideoCellView);
				removeView(view.remote_img_bg);
				removeView(view.remote_voiceImg_bg);
				removeView(view.headImgBg);
				removeView(view.nameTv);
			}
		}
		mVideoViews.removeAll(removeViews);

		for (int j=0;j<videoInfos.size();j++) {
			VideoInfo videoinfo=videoInfos.get(j);
			boolean isHave=false;
			for (VideoGroupView view : mVideoViews) {
				if(view.mVideoCellView.getParticipantId()==videoinfo.getParticipantId()){
					isHave=true;
					break;
				}
			}
			if(!isHave){
				// j is the info's position in the incoming list. The new group is still appended
				// to the end of mVideoViews, and j only decides whether it starts full screen.
				addVoiceImg(videoinfo,j);
			}
		}
		requestLayout();
		requestRender();

	}

	/**
	 * When j is 0 the new cell starts full screen, but other cells keep their flags. Its four
	 * click handlers clear every remote full-screen flag, make this cell full screen, move its
	 * group to index 0 and clear the local flag.
	 */
	private void addVoiceImg(VideoInfo videoinfo,int j) {
		final VideoCellView voiceImg = new VideoCellView(getContext());
		voiceImg.setParticipantId(videoinfo.getParticipantId());
		voiceImg.setSourceID(videoinfo.getDataSourceID());
		addView(voiceImg);
		if(j==0){
			voiceImg.setFullScreen(true);
		}else {
			voiceImg.setFullScreen(false);
		}
		final ImageView img_bg = new ImageView(getContext());
		img_bg.setBackgroundResource(R.drawable.bg_cell_state_big);
		addView(img_bg);
		final ImageView voiceImg_bg = new ImageView(getContext());
		voiceImg_bg.setBackgroundResource(R.drawable.ic_toolbar_mic_muted);
		addView(voiceImg_bg);
		final ImageView headImgBg = new ImageView(getContext());
		headImgBg.setBackgroundResource(R.drawable.ic_contact_detail_user_capture);
		addView(headImgBg);
		final TextView nameTv = new TextView(getContext());
		nameTv.setText(videoinfo.getRemoteName());
		nameTv.setTextColor(Color.WHITE);
		nameTv.setTextSize(10);
		addView(nameTv);

		final VideoGroupView  videoViewHolder= new VideoGroupView(voiceImg,voiceImg_bg,img_bg,headImgBg,nameTv);
		mVideoViews.add(videoViewHolder);
		voiceImg_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNoFullScreen();
				voiceImg.setFullScreen(true);
				mVideoViews.remove(videoViewHolder);
				mVideoViews.add(0,videoViewHolder);
				localVideoView.mVideoCellView.setFullScreen(false);
				requestLayout();
				requestRender();
				if (mOnVideoViewClick != null) {
					mOnVideoViewClick.VideoCellView(v);
				}
			}
		});
		img_bg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNoFullScreen();
				voiceImg.setFullScreen(true);
				mVideoViews.remove(videoViewHolder);
				mVideoViews.add(0,videoViewHolder);
				localVideoView.mVideoCellView.setFullScreen(false);
				requestLayout();
				requestRender();
				if (mOnVideoViewClick != null) {
					mOnVideoViewClick.VideoCellView(v);
				}
			}
		});
		headImgBg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNoFullScreen();
				voiceImg.setFullScreen(true);
				mVideoViews.remove(videoViewHolder);
				mVideoViews.add(0,videoViewHolder);
				localVideoView.mVideoCellView.setFullScreen(false);
				requestLayout();
				requestRender();
				if (mOnVideoViewClick != null) {
					mOnVideoViewClick.VideoCellView(v);
				}
			}
		});
		voiceImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNoFullScreen();
				voiceImg.setFullScreen(true);
				mVideoViews.remove(videoViewHolder);
				mVideoViews.add(0,videoViewHolder);
				localVideoView.mVideoCellView.setFullScreen(false);
				requestLayout();
				requestRender();
				if (mOnVideoViewClick != null) {
					mOnVideoViewClick.VideoCellView(v);
				}
			}
		});

		requestLayout();
		requestRender();
	}

	/**
	 * Resets only the remote groups. The local cell's flag is managed by the click handlers.
	 */
	private void setNoFullScreen() {
		for (int i = 0; i < mVideoViews.size(); i++) {
			mVideoViews.get(i).mVideoCellView.setFullScreen(false);
		}
	}

	/**
	 * Re-attaches a switch listener to every group, capturing its current index. Clicking it swaps
	 * that index with 0. Because requestRender calls this on every frame, the captured indices
	 * follow reordering from one tick to the next.
	 */
	private void setSwithImageView() {
		for (int i = 0; i < mVideoViews.size(); i++) {
			final int index = i;
			mVideoViews.get(i).setmOnSwitchClickListner(new VideoGroupView.OnSwitchClickListner() {
				@Override
				public void onClick(View v,VideoGroupView video) {
					Collections.swap(mVideoViews, index, 0);
					requestLayout();
					requestRender();
					if (mOnVideoViewClick != null) {
						mOnVideoViewClick.VideoCellView(v);
					}
				}
			});
		}
	}

	/**
	 * Clears both lists and removes every pending callback, which stops both render loops. Child
	 * views stay attached to the layout.
	 */
	public void destroy() {
		this.destroyDrawingCache();
		mVideoViews.clear();
		imageViews.clear();
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Removes only the remote loop. A pending local-frame runnable keeps running.
	 */
	public void stopRender() {
		handler.removeCallbacks(drawVideoFrameRunnable);
	}

	/**
	 * Removing before posting keeps at most one pending remote frame. 1000/15 is 66 ms in integer
	 * division, about 15 frames per second.
	 */
	private void requestRender() {
		setSwithImageView();
		handler.removeCallbacks(drawVideoFrameRunnable);
		handler.postDelayed(drawVideoFrameRunnable, 1000 / 15);
	}

	/**
	 * The removal is needed because requestLocalVideoRender posts without removing, and calling it
	 * alone on a running loop would start a second one.
	 */
	public void requestLocalFrame() {
		handler.removeCallbacks(drawLocalVideoFrameRunnable);
		requestLocalVideoRender();
	}

	public void stopLocalFrameRender() {
		handler.removeCallbacks(drawLocalVideoFrameRunnable);
	}
	private void requestLocalVideoRender() {
		handler.postDelayed(drawLocalVideoFrameRunnable, 1000 / 15);
	}

	/**
	 * Measures every child unconstrained at the container's size. Actual positions and sizes are
	 * then forced by the layout calls in onLayout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
		}
	}

	public void setmOnVideoViewClick(OnVideoViewClick mOnVideoViewClick) {
		this.mOnVideoViewClick = mOnVideoViewClick;
	}

	/**
	 * Audio mode is stored as video mute on the local cell. Unlike setMicMute, it does not request
	 * a new layout.
	 */
	public void setAudioMode(boolean audioMode) {
		if (localVideoView != null && localVideoView.mVideoCellView != null) {
			localVideoView.mVideoCellView.setVideoMute(audioMode);
		}
	}

	public void setMicMute(boolean mute) {
		if (localVideoView != null && localVideoView.mVideoCellView != null) {
			localVideoView.mVideoCellView.setAudioMute(mute);
		}
		requestLayout();
		requestRender();
	}

	public List<VideoGroupView> getmVideoViews() {
		return mVideoViews;
	}

	/**
	 * Stores the flag only. It takes effect on the next layout pass.
	 */
	public void setOffNoMember(boolean isOffNoMember){
		this.isOffNoMember=isOffNoMember;
	}

	public VideoGroupView getLocalVideoView() {
		return localVideoView;
	}
	/**
	 * Called from init during construction, so VPClient must already have a current user when this
	 * view is created.
	 */
	public String getUserLocalName() {
		return VPClient.getInstance().getCurrentUser().userName;
	}
	public void setWidth(int width){
		this.width=width;
	}

	public void setHeight(int height){
		this.height=height;
	}

	/**
	 * Of the two methods, this class only ever calls VideoCellView.
	 */
	public interface OnVideoViewClick {
		void VideoCellView(View v);
		void onLocalVideoView(View v);
	}
	/**
	 * Stores the flag only. It takes effect when the next layout applies the all-audio overrides.
	 */
	public void setAllAudioMode(boolean allAudioMode){
		this.isAllAudioMode=allAudioMode;
	}
}
