/*
 * Hosts the local video cell and one VideoCellTextureView per remote participant in a strip across
 * the bottom quarter of the view. setLayoutInfos reconciles the remote cells with a VideoInfo list
 * by participant id. It updates source and content on matching cells, removes cells whose
 * participant is gone, creates cells for new ids, and sets full screen on the first entry's cell.
 * Rendering runs through Handler runnables that repost themselves every 66 ms, one loop for the
 * remote cells and one for the local cell, until a stop method or destroy removes them.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.valvirex.sdk.otf.NemoSDK;
import com.valvirex.sdk.otf.VideoInfo;
import com.dorlaria.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 会议的视频
 */

public class MeetingMemberVideoView extends RelativeLayout {

    public static final int LOCAL_VIEW_ID = 99;
    private static final String TAG = MeetingMemberVideoView.class.getSimpleName();
    /**
     * Remote cells in the order they were added; position i decides the slot in onLayout.
     */
    private List<VideoCellTextureView> mVideoViews = new ArrayList<>();

    /**
     * Bound to the looper of the thread that builds the view; both render loops run there.
     */
    private Handler handler = new Handler();
    private VideoCellTextureView localVideoView;
    private OnVideoViewClick mOnVideoViewClick;

    public MeetingMemberVideoView(Context context) {
        super(context);
        init();
    }

    public MeetingMemberVideoView(Context context, AttributeSet attr) {
        super(context,attr);
        init();
    }

    private void init() {
        localVideoView = new VideoCellTextureView(getContext());
        localVideoView.setSourceID(NemoSDK.getInstance().getLocalVideoStreamID());
        localVideoView.setContent(false);
        addView(localVideoView);
        localVideoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first remote cell loses full screen here; any other cell keeps its
                // flag.
                if (mVideoViews.size() > 0) {
                    mVideoViews.get(0).setFullScreen(false);
                }
                localVideoView.setFullScreen(true);
                requestLayout();
                requestRender();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Caps the loop at 99 cells.
        int count = Math.min(mVideoViews.size(), 99);
        Log.i(TAG,"layout cell count "+count);
        int width = r - l;
        int height = b - t;
        // The local cell takes the first slot: 20 px in from the left, one fifth of the width
        // wide, in the bottom quarter. For a 1000 x 800 view that is x 20 to 220 and y 600 to 800.
        localVideoView.layout(20, (height * 3) / 4, 20 + width / 5, height);
        for (int i = 0; i < count; i++) {
            // Remote cell i takes slot i+1, and width/5 is truncated before multiplying; with
            // width 1000, cell 0 spans 220 to 420 and cell 3 spans 820 to 1020.
            mVideoViews.get(i).layout(20 + width/5*(i+1), (height*3)/4, 20 + width/5*(i+2), height);
            // Draws each remote cell above the local cell.
            mVideoViews.get(i).bringToFront();
        }
    }

    public void setLayoutInfos(List<VideoInfo> layoutInfos) {

        Log.i(TAG,"video info size is "+layoutInfos.size());
        //what need to remove
        List<VideoCellTextureView> toRemove = new ArrayList<>();
        // Removals are collected and applied after the loop, because removing from mVideoViews
        // while iterating over it would throw ConcurrentModificationException.
        for (VideoCellTextureView view : mVideoViews) {
            boolean isCurrent = false;
            for (VideoInfo layoutInfo : layoutInfos) {
                if (layoutInfo.getParticipantId() == view.getParticipantId()) {
                    view.setSourceID(layoutInfo.getDataSourceID());
                    view.setContent(layoutInfo.isContent());
                    isCurrent = true;
                    break;
                }
            }
            if (!isCurrent) {
                toRemove.add(view);
                removeView(view);

                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnVideoViewClick != null) {
                            mOnVideoViewClick.VideoCellView(v);
                        }
                    }
                });
            }
        }
        mVideoViews.removeAll(toRemove);

        //need to add new
        for (VideoInfo layoutInfo : layoutInfos) {
            // New cells join mVideoViews inside this loop, so a participant id that appears twice
            // in layoutInfos gets only one cell.
            boolean isAdd = false;
            for (VideoCellTextureView view : mVideoViews) {
                if (view.getParticipantId() == layoutInfo.getParticipantId()) {
                    isAdd = true;
                    break;
                }
            }
            if (!isAdd) {
                final VideoCellTextureView toAdd = new VideoCellTextureView(getContext());
                toAdd.setParticipantId(layoutInfo.getParticipantId());
                toAdd.setSourceID(layoutInfo.getDataSourceID());
                toAdd.setContent(layoutInfo.isContent());
                Log.i(TAG,"add view");
                toAdd.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing every remote cell first leaves only the tapped remote cell full
                        // screen; the local cell is cleared as well.
                        setNoFullScreen();
                        toAdd.setFullScreen(true);
                        localVideoView.setFullScreen(false);
                        requestLayout();
                        requestRender();
                        if (mOnVideoViewClick != null) {
                            mOnVideoViewClick.VideoCellView(v);
                        }
                    }
                });
                mVideoViews.add(toAdd);
                addView(toAdd);
            }
        }
        // Runs after the adds, so the first entry's cell already exists.
        setAdVedioView(layoutInfos);
        requestLayout();
        requestRender();
    }

    private void setNoFullScreen() {
        for(int i = 0; i < mVideoViews.size(); i ++){
            mVideoViews.get(i).setFullScreen(false);
        }
    }

    private void setAdVedioView(List<VideoInfo> layoutInfos) {
        if(layoutInfos.size()==0){
            return;
        }
        // This sets full screen and the muted placeholder on the cell whose participant id
        // matches the first layout entry.
        VideoCellTextureView target = null;
        for (VideoCellTextureView view : mVideoViews) {
            if (view.getParticipantId() == layoutInfos.get(0).getParticipantId()) {
                target = view;
                break;
            }
        }
        if (target == null) {
            return;
        }
        // A muted first participant gets a placeholder image as background; resource 0 clears the
        // background.
        if(layoutInfos.get(0).isVideoMute()){
            target.setBackgroundResource(R.drawable.base_big_img_clickload);
        } else {
            target.setBackgroundResource(0);
        }
        target.setFullScreen(true);
    }

    /**
     * Removes every pending runnable on the handler, which ends both render loops, and empties the
     * cell list; the child views stay attached.
     */
    public void destroy() {
        destroyDrawingCache();
        mVideoViews.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void stopRender() {
        // Stops only the remote loop; the local loop keeps running.
        handler.removeCallbacks(drawVideoFrameRunnable);
    }

    private Runnable drawVideoFrameRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run asks every remote cell to draw and then reschedules itself, so it repeats
            // about 15 times a second until removed.
            for (VideoCellTextureView view : mVideoViews) {
                view.requestRender();
            }
            requestRender();
        }
    };

    private void requestRender() {
        // Removing first leaves at most one post pending, so repeated calls restart the delay
        // instead of stacking loops.
        handler.removeCallbacks(drawVideoFrameRunnable);
        handler.postDelayed(drawVideoFrameRunnable, 66);
    }


    public void requestLocalFrame() {
        handler.removeCallbacks(drawLocalVideoFrameRunnable);
        requestLocalVideoRender();
    }

    public void stopLocalFrameRender() {
        handler.removeCallbacks(drawLocalVideoFrameRunnable);
    }

    private Runnable drawLocalVideoFrameRunnable = new Runnable() {
        @Override
        public void run() {
            localVideoView.requestRender();
            requestLocalVideoRender();
        }
    };

    private void requestLocalVideoRender() {
        // Needs no removal: it is called either after requestLocalFrame removed the runnable or
        // from inside its own run, when it is no longer queued.
        handler.postDelayed(drawLocalVideoFrameRunnable, 66);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = getMeasuredWidth();
        int parentHeight = getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            // UNSPECIFIED lets each child pick its own size; the actual bounds come from onLayout,
            // which does not read the measured sizes.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(parentHeight,MeasureSpec.UNSPECIFIED));
        }
    }

    public void setmOnVideoViewClick(OnVideoViewClick mOnVideoViewClick) {
        // May be null; remote cell clicks still switch full screen.
        this.mOnVideoViewClick = mOnVideoViewClick;
    }

    public interface OnVideoViewClick {
        public void VideoCellView(View view);
        public void onLocalVideoView(View view);
    }
}
