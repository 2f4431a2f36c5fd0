/*
 * Holds the views of one video tile. It is not a View itself. Clicks on the video view or on
 * remote_img_bg go to a single listener together with this holder, so the receiver can tell which
 * tile was clicked and reach its other views.
 */
package com.dorlaria.meeting.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class VideoGroupView implements View.OnClickListener {

    public VideoCellView mVideoCellView;
    public ImageView remote_voiceImg_bg;
    public ImageView remote_img_bg;
    public ImageView headImgBg;
    public TextView nameTv;


    public VideoGroupView( VideoCellView mVideoCellView, ImageView remote_voiceImg_bg, ImageView remote_img_bg, ImageView headImgBg, TextView nameTv) {
        this.mVideoCellView = mVideoCellView;
        this.remote_voiceImg_bg = remote_voiceImg_bg;
        this.remote_img_bg = remote_img_bg;
        this.headImgBg = headImgBg;
        this.nameTv = nameTv;


        // A null view is skipped. headImgBg, nameTv and remote_voiceImg_bg never get this click
        // listener.
        if (mVideoCellView != null){
            mVideoCellView.setOnClickListener(this);
        }

        if (remote_img_bg != null){
            remote_img_bg.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so it may be set after construction; with none set,
        // clicks are ignored.
        if (mOnSwitchClickListner != null){
            mOnSwitchClickListner.onClick(v,VideoGroupView.this);
        }
    }

    public interface OnSwitchClickListner {
        void onClick(View v, VideoGroupView videoGroupView);
    }

    private OnSwitchClickListner mOnSwitchClickListner;

     public void setmOnSwitchClickListner(OnSwitchClickListner mOnSwitchClickListner) {
        this.mOnSwitchClickListner = mOnSwitchClickListner;
    }
}
