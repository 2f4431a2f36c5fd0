/*
 * Top bar of a meeting screen: it inflates meeting_top_menu_layout into itself, fills in the
 * avatar, user name, title, status and member count through setters, and passes taps on the
 * hand-up, camera, mic and video-stream rows to a TopMenuOnClickListener. startTimer runs a
 * Chronometer whose per-tick callback reads the meeting given to setMpMeetings, showing how long
 * the meeting has run and recoloring that text as the end nears. stopTimer halts the ticks.
 * setVisibleView and setHideView fade the hand-up row in and out.
 */
package com.dorlaria.meeting.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.widget.XCRoundRectImageView;

/**
 * 会议顶部菜单
 */
public class MeetingTopMenuView extends FrameLayout implements View.OnClickListener {

    private XCRoundRectImageView headImg;
    private TextView user_name_tv;
    private TextView meeting_tv_title;
    private TextView meeting_tv_status;
    /**
     * 显示参会人数
     */
    private TextView in_member_tv;
    private Chronometer timerTicket;
    private ImageView switch_video_stream;
    private ImageView switch_camera;
    private ImageView switch_mic_mute;
    private ImageView drop_call;
    private TextView switch_video_stream_tv;
    private TextView switch_camera_tv;
    private TextView switch_mic_mute_tv;
    private TextView drop_call_tv;

    /**
     * Kept from initView for loading the avatar image.
     */
    private Context context;

    /**
     * Null until setTopMenuOnClickListener is called; taps before then do nothing.
     */
    private TopMenuOnClickListener topMenuOnClickListener;

    private LinearLayout handup_ll,switch_camera_image_ll,switch_mic_mute_image_ll,switch_video_stream_ll;

    /**
     * Read on every chronometer tick; while it is null the elapsed-time text is not updated.
     */
    private MpMeetings mpMeetings;

    private TextView meeting_has_begin_time_tv;

    public MeetingTopMenuView(Context context) {
        super(context);
        initView(context);
    }

    public MeetingTopMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Both constructors end here, so every child field is found once, right after the layout is
     * attached to this view.
     */
    private void initView(Context context) {
        this.context=context;
        LayoutInflater.from(context).inflate(R.layout.meeting_top_menu_layout, this);
        headImg = findViewById(R.id.img_avatar);
        user_name_tv = findViewById(R.id.user_tv);
        meeting_tv_title = findViewById(R.id.meeting_tv_title);
        meeting_tv_status = findViewById(R.id.meeting_tv_status);
        in_member_tv = findViewById(R.id.in_member_tv);
        timerTicket = findViewById(R.id.timer);
        switch_video_stream = findViewById(R.id.switch_video_stream);
        switch_camera = findViewById(R.id.switch_camera);
        switch_mic_mute = findViewById(R.id.switch_mic_mute);
        drop_call = findViewById(R.id.drop_call);
        switch_video_stream_tv = findViewById(R.id.switch_video_stream_tv);
        switch_camera_tv = findViewById(R.id.switch_camera_tv);
        switch_mic_mute_tv = findViewById(R.id.switch_mic_mute_tv);
        drop_call_tv = findViewById(R.id.drop_call_tv);

        meeting_has_begin_time_tv=findViewById(R.id.meeting_has_begin_time_tv);

        handup_ll = findViewById(R.id.handup_ll);

        switch_camera_image_ll = findViewById(R.id.switch_camera_image_ll);

        switch_mic_mute_image_ll = findViewById(R.id.switch_mic_mute_image_ll);

        switch_video_stream_ll = findViewById(R.id.switch_video_stream_ll);

        // Only these four rows get click handling; the icons and labels inside them are passed to
        // the listener instead.
        handup_ll.setOnClickListener(this);
        switch_camera_image_ll.setOnClickListener(this);
        switch_mic_mute_image_ll.setOnClickListener(this);
        switch_video_stream_ll.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Dispatches by the clicked row's id and hands the matching icon and label to the listener
        // so it can change their look after toggling.
        int id = v.getId();
        if (id == R.id.handup_ll) {
            if(topMenuOnClickListener!=null){
                topMenuOnClickListener.handDrop();
            }
        } else if (id == R.id.switch_camera_image_ll) {
            if(topMenuOnClickListener!=null){
                topMenuOnClickListener.switchCamera(switch_camera,switch_camera_tv);
            }
        }     else if (id == R.id.switch_mic_mute_image_ll) {
            if(topMenuOnClickListener!=null){
                topMenuOnClickListener.switchMicMute(switch_mic_mute,switch_mic_mute_tv);
            }
        } else if (id == R.id.switch_video_stream_ll) {
            if(topMenuOnClickListener!=null){
                topMenuOnClickListener.switchVideoStream(switch_video_stream,switch_video_stream_tv);
            }
        }
    }

    public void setHeadImgAndUserName(String headImgurl,String name){
        // A null avatar view returns before the name is set as well.
        if(headImg==null){
            return;
        }
        // An empty url or name leaves the previous avatar or text in place.
        if(!TextUtils.isEmpty(headImgurl)){
            ImageLoaderUtils.loadAvatar(context,headImg,headImgurl);
        }
        if(user_name_tv==null){
            return;
        }
        if(!TextUtils.isEmpty(name)){
            user_name_tv.setText(name);
        }
    }

    public void setMeetingTitle(String title){
        if(meeting_tv_title==null){
            return;
        }
        meeting_tv_title.setText(title);
    }

    public void setMeetingStatus(String status){
        // An empty or null status hides the view, so it takes no space in the layout.
        if(!TextUtils.isEmpty(status)){
            meeting_tv_status.setVisibility(VISIBLE);
            meeting_tv_status.setText(status);
        }else{
            meeting_tv_status.setVisibility(GONE);
        }

    }

    public void setMeetingMember(String member){
        if(in_member_tv==null){
            return;
        }
        in_member_tv.setText(member);
    }

    public void setTopMenuOnClickListener(TopMenuOnClickListener topMenuOnClickListener) {
        this.topMenuOnClickListener = topMenuOnClickListener;
    }

    /**
     * 开启计时器
     */
    public void startTimer() {
        if(timerTicket==null){
            return;
        }
        // The count restarts from zero on each call.
        timerTicket.setBase(SystemClock.elapsedRealtime());//计时器清零
        // Evaluated right after setBase, so the difference is under a second and this is 0, giving
        // the format "00:%s".
        int hour = (int) ((SystemClock.elapsedRealtime() - timerTicket.getBase()) / 1000 / 60);
        timerTicket.setFormat("0"+String.valueOf(hour)+":%s");
        timerTicket.start();
        timerTicket.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {


            @Override
            public void onChronometerTick(Chronometer chronometer) {
                if(mpMeetings!=null){
                    // Remaining minutes are truncated toward zero, so 9 minutes 59 seconds left
                    // counts as 9 and turns the text orange.
                    if(turnToMunite(mpMeetings)<10&&turnToMunite(mpMeetings)>0){
                        meeting_has_begin_time_tv.setTextColor(Color.parseColor("#E7651A"));
                    }

                    // At zero or fewer minutes left the text turns red; once set, a color stays
                    // until another branch sets it again.
                    if(turnToMunite(mpMeetings)<0||turnToMunite(mpMeetings)==0){
                        meeting_has_begin_time_tv.setTextColor(Color.RED);
                    }

                    long start_time=mpMeetings.beginDate;

                    long hour=turnToHour(start_time);

                    // Whole minutes since the start, reduced to the part under an hour.
                    long mnuit=turnToMnuite(start_time)%60;

                    // Both parts are padded to two digits: a start 125 minutes ago gives hour 2
                    // and minute 5, so "02:05".
                    String date=(hour>9?hour+"":"0"+hour)+
                            (mnuit>9?":"+mnuit:":0"+mnuit);
                    meeting_has_begin_time_tv.setText(date);
                }
            }
        });
    }


    /**
     * 计算剩余时间 //返回的是分钟
     */
    private long turnToMunite(MpMeetings meetings) {

        // Minutes from now until endDate, both in milliseconds; negative once the end has passed.
        return (meetings.endDate-System.currentTimeMillis())/1000/60 ;
    }

    /**
     * 显示已开始多久
     */
    private long turnToMnuite(long s) {
        // Whole minutes since the given start time in milliseconds.
        return (System.currentTimeMillis() - s) / 1000 / 60;
    }

    private long turnToHour(long date) {
        // Whole hours since the given time, truncated: 125 minutes gives 2.
        return (System.currentTimeMillis() - date) / 1000 / 3600;
    }

    public void stopTimer() {
        if(timerTicket==null){
            return;
        }
        // Stops the ticks, so the elapsed-time text and its color stop updating.
        timerTicket.stop();
    }

    /**
     * 隐藏显示时间部分
     */
    public void setTimeInVisible(){
        timerTicket.setVisibility(GONE);
        meeting_has_begin_time_tv.setVisibility(GONE);
    }


    /**
     * 显示控制控件的动画
     */
    public void setVisibleView() {
        // Only acts when the row is GONE, so repeat calls while it is shown change nothing.
        if(handup_ll!=null){
            if(handup_ll.getVisibility() == View.GONE){
                // The listener is cleared so the one from setHideView, which sets GONE when its
                // fade ends, is not attached to this fade-in.
                handup_ll.animate().alpha(1f)
                        .setDuration(1000)
                        .setListener(null);
                handup_ll.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 隐藏控件的动画
     */
    public void setHideView() {
        if(handup_ll!=null){
            // The row stays VISIBLE while it fades, so calls within that second start the fade
            // again.
            if(handup_ll.getVisibility()==View.VISIBLE){
                handup_ll.animate().alpha(0.0f)
                        .setDuration(1000)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // GONE is set only after a completed fade; a cancelled fade leaves
                                // the row VISIBLE.
                                handup_ll.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
            }
        }

    }

    /**
     * Must be set before ticks can update the elapsed-time text.
     */
    public void setMpMeetings(MpMeetings mpMeetings){
        this.mpMeetings=mpMeetings;
    }

    /**
     * Callbacks for the top bar's buttons; each toggle gets the icon and label of its row.
     */
    public interface TopMenuOnClickListener {
        void handDrop();
        void switchVideoStream(ImageView iv,TextView tv);
        void switchCamera(ImageView iv,TextView tv);
        void switchMicMute(ImageView iv,TextView tv);

    }
}
