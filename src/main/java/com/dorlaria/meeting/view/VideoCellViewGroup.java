/*
 * Builds one video tile in code: a muted-microphone icon is added first, then a VideoCellView, and
 * the video calls are passed on to that view behind null checks. onLayout sizes only the video
 * view to fill the group.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorlaria.R;

public class VideoCellViewGroup extends FrameLayout {

    private VideoCellView mVideoCellView;

    /**
     * This changes only which view receives the forwarded calls and onLayout. It neither adds nor
     * removes children, so the view created in init stays a child.
     */
    public void setmVideoCellView(VideoCellView mVideoCellView) {
        this.mVideoCellView = mVideoCellView;
    }

    private Context context;
    private ImageView voiceImg;

    public VideoCellViewGroup(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public VideoCellViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Children are drawn in the order they were added, so the video view is drawn above the icon.
     */
    private void init() {
        voiceImg = new ImageView(context);
        voiceImg.setImageResource(R.drawable.ic_toolbar_mic_muted);
        addView(voiceImg);

        mVideoCellView = new VideoCellView(context);
        addView(mVideoCellView);
    }

    public void requestRender() {
        if (mVideoCellView != null) {
            mVideoCellView.requestRender();
        }
    }

    public void setFullScreen(boolean full) {
        if (mVideoCellView != null) {
            mVideoCellView.setFullScreen(full);
        }
    }

    public boolean isFullScreen() {
        if (mVideoCellView != null) {
            return mVideoCellView.isFullScreen();
        }
        return false;
    }

    public void setParticipantId(int participantAddress) {
        if (mVideoCellView != null) {
            mVideoCellView.setParticipantId(participantAddress);
        }
    }

    /**
     * Returns 0 when no video view is set.
     */
    public int getParticipantId() {
        if (mVideoCellView != null) {
            return mVideoCellView.getParticipantId();
        }
        return 0;
    }

    public void setSourceID(String sourceID) {
        if (mVideoCellView != null) {
            mVideoCellView.setSourceID(sourceID);
        }
    }

    public void setContent(boolean isContent) {
        if (mVideoCellView != null) {
            mVideoCellView.setContent(isContent);
        }
    }

    /**
     * Only the video view gets a layout call, and it fills this group's area in the group's own
     * coordinates. The icon is never given a layout call.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mVideoCellView != null) {
            mVideoCellView.layout(0, 0, right - left, bottom - top);
        }
    }
}
