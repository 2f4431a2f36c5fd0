/*
 * Lays out and repaints a meeting's video cells: one local cell created at construction, plus one
 * remote cell per participant kept in step with the list given to setLayoutInfos. setLayoutInfos
 * removes cells for participants no longer listed, updates the matching ones and adds cells for
 * new ones. It then makes sure some cell is full screen and requests layout and rendering.
 * onLayout gives a full-screen cell the whole area and lines the others along the bottom quarter.
 * Clicking a cell makes it full screen, and two self-reposting Handler runnables redraw remote and
 * local cells every 66 ms until they are removed.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.valvirex.sdk.otf.NemoSDK;
import com.valvirex.sdk.otf.VideoInfo;
import com.dorlaria.R;

import java.util.ArrayList;
import java.util.List;

public class VideoView extends ViewGroup {

    private static final String TAG = VideoView.class.getSimpleName();

    /**
     * Used in onLayout as the upper bound on how many remote cells are placed, so at most 99 are
     * laid out.
     */
    public static final int LOCAL_VIEW_ID = 99;

    private OnVideoViewClick mOnVideoViewClick;

    /**
     * Remote cells in insertion order; index 0 is the cell that onLayout and setAdVedioView treat
     * specially. The local cell is held separately and never added to this list.
     */
    private List<VideoCellView> mVideoViews = new ArrayList<>();

    private Handler handler = new Handler();

    /**
     * Renders every remote cell, then reposts itself through requestRender, so one call starts a
     * loop of roughly 15 frames per second (1000 / 66) that runs until stopRender or destroy
     * removes it.
     */
    private Runnable drawVideoFrameRunnable = new Runnable() {
        @Override
        public void run() {
            for (VideoCellView videoCellView : mVideoViews) {
                videoCellView.requestRender();
            }
            requestRender();
        }
    };

    /**
     * Local counterpart of the loop above; requestLocalFrame starts it and stopLocalFrameRender
     * ends it.
     */
    private Runnable drawLocalVideoFrameRunnable = new Runnable() {
        @Override
        public void run() {
            localVideoView.requestRender();
            requestLocalVideoRender();
        }
    };

    public VideoView(Context context) {
        super(context);
        init();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    /**
     * Creates the local cell bound to the SDK's local stream ID and adds it as a child; clicking
     * it makes it full screen and clears full screen from every remote cell.
     */
    private void init(){
        localVideoView = new VideoCellView(getContext());
        localVideoView.setSourceID(NemoSDK.getInstance().getLocalVideoStreamID());
        localVideoView.setContent(false);
        addView(localVideoView);
        localVideoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every remote cell is shrunk here, so none covers the local view now taking the
                // full area.
                setNoFullScreen();
                localVideoView.setFullScreen(true);
                requestLayout();
                requestRender();
            }
        });
    }
    private VideoCellView localVideoView;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned in this view's own coordinates.
        r -= l;
        b -= t;
        l = 0;
        t = 0;
        // Worked case for a 1000 x 800 area: wid = 200 and the strip top is 800*3/4 = 600 (t is 0
        // here), so cell 2, unless full screen, spans x 420 to 620 and y 600 to 800.
        int cellCount = Math.min(mVideoViews.size(), LOCAL_VIEW_ID);
        Log.i(TAG, "layout cell count "+cellCount);
        for(int i = 0;i<cellCount;i++){
            if(i==0){
                android.util.Log.i(TAG, "layout full screen child");
                if(mVideoViews.get(0).isFullScreen()){
                    mVideoViews.get(0).layout(l,t,r,b);
                }else{
                    // A non-full-screen cell 0 takes the leftmost fifth of the bottom quarter,
                    // without the 20 px offset used for the other cells.
                    mVideoViews.get(0).layout(l,b*3/4-t/4,(r+l)/5,b);
                    mVideoViews.get(0).bringToFront();
                }
            }else{
                android.util.Log.i(TAG, "layout item at "+i);
                int wid=(r-l)/5;
                if(mVideoViews.get(i).isFullScreen()){
                    mVideoViews.get(i).layout(l,t,r,b);
                    // A full-screen cell covers the whole area and skips bringToFront, so every
                    // strip cell that is brought forward is drawn above it.
                    continue;
                }
                mVideoViews.get(i).layout(l+20+wid*i,b*3/4-t/4,l+20+wid*(i+1),b);
                mVideoViews.get(i).bringToFront();
            }
        }

        android.util.Log.i(TAG, "layout local item");
        // The local cell is laid out last, so when it is not full screen its bringToFront puts it
        // above every other child; it uses the same bottom-left slot as a non-full-screen cell 0.
        if(!localVideoView.isFullScreen()){
            localVideoView.layout(l,b*3/4-t/4,(r+l)/5,b);
            localVideoView.bringToFront();
        }else{
            localVideoView.layout(l,t,r,b);
        }
    }

    /**
     * Reconciles cells with the infos by participant ID in two passes: remove-and-update first,
     * then add. Because the add pass checks the already updated list, a participant listed twice
     * gets only one cell. Example: cells for 1 and 2 with infos for 2 and 3 keeps 2 with its new
     * source ID and content flag, drops 1 and adds 3.
     */
    public void setLayoutInfos(List<VideoInfo> videoInfos) {
        Log.i(TAG, "video info size is "+videoInfos.size());
        List<VideoCellView> tobeRemove = new ArrayList<>();// 需要移除的视图
        for (VideoCellView videoCellView : mVideoViews) {// 遍历视图
            boolean contain = false;// 初始化标示为不包含
            for (VideoInfo videoInfo : videoInfos) {// 遍历mp传递过来的信息
                if (videoInfo.getParticipantId() == videoCellView.getParticipantId()) {// 如果为不包含则含有，并把标识位设置为true
                    contain = true;
                    videoCellView.setSourceID(videoInfo.getDataSourceID());//设置别人videoView的dataSourceID
                    videoCellView.setContent(videoInfo.isContent());
                    break;
                }
            }
            if (!contain) {// 如果不包含则需要移除
                tobeRemove.add(videoCellView);
                removeView(videoCellView);
                videoCellView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mOnVideoViewClick!=null){
                            mOnVideoViewClick.VideoCellView(videoCellView);
                        }
                    }
                });
            }
        }
        // Removal happens after the loop so that the list is not changed while it is being
        // iterated.
        mVideoViews.removeAll(tobeRemove);//把需要移除的视图从list中移除掉

        for (final VideoInfo videoInfo : videoInfos) {// 遍历mp传递过来的标记
            boolean contain = false;// 标记为未含有
            for (VideoCellView videoCellView : mVideoViews) {
                if (videoCellView.getParticipantId() == videoInfo.getParticipantId()) {
                    contain = true;
                    break;
                }
            }
            if (!contain) {// 当前视图是否含有此参与者的视图，如果为false
                            // 说明不存在，需要新增
                final VideoCellView toAdd = new VideoCellView(getContext());
                toAdd.setParticipantId(videoInfo.getParticipantId());
                toAdd.setSourceID(videoInfo.getDataSourceID());
                Log.i(TAG,"add view");
                // Clicking a remote cell notifies the listener first, then makes this cell the
                // only full-screen one, taking full screen from the local cell as well.
                toAdd.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v){
                        if(mOnVideoViewClick!=null){
                            mOnVideoViewClick.VideoCellView(toAdd);
                        }
                        setNoFullScreen();
                        toAdd.setFullScreen(true);
                        localVideoView.setFullScreen(false);
                        requestLayout();
                        requestRender();
                    }
                });
                mVideoViews.add(toAdd);//视图list中装下新视图
                addView(toAdd);
            }
        }
        // Runs after both passes, when every info has a cell, so the participant lookup there
        // finds its match.
        setAdVedioView(videoInfos);
        requestLayout();
        requestRender();
    }

    private void setNoFullScreen(){
            for (int i = 0;i<mVideoViews.size();i++){
                mVideoViews.get(i).setFullScreen(false);
            }
    }

    /**
     * Sets the background of the first info's cell from its mute flag, then makes index 0 full
     * screen if no cell, the local one included, is full screen. The empty check also keeps get(0)
     * away from an empty list, because any non-empty list has cells after the add pass.
     */
    private void setAdVedioView(List<VideoInfo> videoInfys){
        if(videoInfys.size() ==0){
            return;
        }
        VideoCellView firstCell = mVideoViews.get(0);
        for (VideoCellView cell : mVideoViews) {
            if (cell.getParticipantId() == videoInfys.get(0).getParticipantId()) {
                firstCell = cell;
                break;
            }
        }
        if (videoInfys.get(0).isVideoMute()){
            firstCell.setBackgroundResource(R.drawable.base_big_img_clickload);
        }else{
            firstCell.setBackgroundResource(0);
        }
        // When nothing is full screen, index 0 of mVideoViews is made full screen. That is the
        // oldest surviving cell, not necessarily the cell for videoInfys.get(0).
        boolean anyFullScreen = localVideoView.isFullScreen();
        for (VideoCellView cell : mVideoViews) {
            anyFullScreen |= cell.isFullScreen();
        }
        if (!anyFullScreen) {
            mVideoViews.get(0).setFullScreen(true);
        }
    }

    /**
     * Removes every pending callback on the handler, which stops both render loops.
     */
    public void destroy() {
        destroyDrawingCache();
        mVideoViews.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public void stopRender() {
        handler.removeCallbacks(drawVideoFrameRunnable);
    }
    
    /**
     * Removing before posting keeps at most one remote frame pending, however often this is
     * called.
     */
    private void requestRender() {
        handler.removeCallbacks(drawVideoFrameRunnable);
        handler.postDelayed(drawVideoFrameRunnable, 66);
    }
    
    /**
     * Clears any pending local frame before posting, so repeated calls never stack two local
     * loops.
     */
    public void requestLocalFrame() {
        handler.removeCallbacks(drawLocalVideoFrameRunnable);
        requestLocalVideoRender();
    }
    
    public void stopLocalFrameRender() {
        handler.removeCallbacks(drawLocalVideoFrameRunnable);
    }
    
    /**
     * Posts without removing first, so it is only called after the runnable was removed or from
     * inside the runnable itself.
     */
    private void requestLocalVideoRender() {
        handler.postDelayed(drawLocalVideoFrameRunnable, 66);
    }

    /**
     * Measures each child at this view's full measured size with mode 0, which is
     * MeasureSpec.UNSPECIFIED; onLayout then places the children itself.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int horizontalSpec = MeasureSpec.makeMeasureSpec(width,0);
            int verticalSpec = MeasureSpec.makeMeasureSpec(height,0);
            child.measure(horizontalSpec,verticalSpec);
        }
    }

    /**
     * Callback for cell clicks; VideoCellView receives the remote cell that was clicked.
     */
    public interface OnVideoViewClick {
        void VideoCellView(View v);
        void onLocalVideoView(View v);
    }


    public void setmOnVideoViewClick(OnVideoViewClick mOnVideoViewClick) {
        this.mOnVideoViewClick = mOnVideoViewClick;
    }
}
