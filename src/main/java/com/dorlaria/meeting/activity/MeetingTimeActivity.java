/*
 * Fetches the user's remaining meeting minutes from the server and shows the free and paid
 * balances as text and as a ring chart. onCreate builds the views, then getTime shows a mask and
 * sends request 769. The reply lands in queryMeetingTimeSuccess or queryMeetingTimeFail, and both
 * hide the mask. The views must exist before the request goes out, because the success path writes
 * straight into them.
 */
package com.dorlaria.meeting.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.meeting.view.MeetingRoomVerticalBookView;
import com.dorlaria.meeting.view.MeetingTimeCircleView;
import com.dorlaria.request.RequestErrorEvent;

import java.util.HashMap;

/**
 * 会议时长计算
 */

public class MeetingTimeActivity extends BaseActivity{

    private TextView freeTv;
    private TextView buyTv;
    //免费时长
    private int freeTime = 100;
    //付费时长
    private int payTime = 0;
    
    private MeetingTimeCircleView circleView;
    private MeetingTimeCircleView circleProgressView;
    
    /**
     * These are filled from the 769 response; the display uses the free and extra values.
     */
    private int totalLeaveMins;
    private int extraLeaveMins;
    private int freeLeaveMins;
    // 是否用完
    private String isOver;
    
    private MeetingRoomVerticalBookView verticalBookView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meeting_time_count_layout);
        createCenterTitle(getString(R.string.meeting_time_activity_title));
        initView();
        getTime();
    }

    private void initView() {
        circleView = (MeetingTimeCircleView) findViewById(R.id.meeting_time_view);
        circleProgressView = (MeetingTimeCircleView) findViewById(R.id.meeting_time_progress);
        freeTv = (TextView) findViewById(R.id.free_tv);
        buyTv = (TextView) findViewById(R.id.buy_tv);
        
        verticalBookView = (MeetingRoomVerticalBookView) findViewById(R.id.progressbar);
        verticalBookView.setVertical(true);
    }

    /**
     * 获取会议剩余时间
     */
    
    private void getTime(){
        showMask(getString(R.string.meeting_notice_title_str), getString(R.string.meeting_time_query_leave_time));
        // Parameters go as alternating key and value entries, here just the user id.
        VPClient.sendRequest(769, new Object[] { "userId", VPClient.getUserId()});
    }
    
    @Override
    protected void registerRequestHandler() {
        // Handlers are bound to request 769 by method name, so renaming either public method means
        // updating these strings.
        requestCompleteListener.put(769, "queryMeetingTimeSuccess");
        requestErrorListener.put(769, "queryMeetingTimeFail");
    }

    
    public void queryMeetingTimeSuccess(HashMap<String, Object> params){
        hideMask();
        // A null or empty response leaves the screen unchanged; otherwise each of the four fields
        // is cast directly from the map.
        if(params != null && params.size()>0){
            extraLeaveMins = (Integer) params.get("extraLeaveMins");
            isOver = (String)params.get("isOver");
            totalLeaveMins = (Integer) params.get("totalLeaveMins");
            freeLeaveMins = (Integer) params.get("freeLeaveMins");
            setMeetingLeaveTime();
        }
    }

    private void setMeetingLeaveTime() {
        freeTv.setText(freeLeaveMins + getString(R.string.meeting_time_minute));
        buyTv.setText(extraLeaveMins + getString(R.string.meeting_time_minute));
        // Both rings share the total as their maximum. For example, 60 free and 40 extra minutes
        // give a maximum of 100, with the visible ring filled to 60 in green.
        circleView.setMax(extraLeaveMins + freeLeaveMins);
        circleView.setProgress(freeLeaveMins);
        circleView.setRoundProgressColor(Color.parseColor("#5bbe53"));
        circleProgressView.setMax(extraLeaveMins + freeLeaveMins);
        circleProgressView.setProgress(extraLeaveMins);
        // The extra-minutes ring is configured but then hidden, so only the free-minutes ring is
        // shown.
        circleProgressView.setWriteText(false);
        circleProgressView.setVisibility(View.GONE);
    }
    
    public void queryMeetingTimeFail(RequestErrorEvent event) {
        hideMask();
        // A missing network replaces any server message; if the message is still empty afterwards,
        // the generic request error is used.
        if (event != null && event.exception != null && event.exception instanceof NoConnectionError) {
            event.errMsg = MeetingTimeActivity.this.getString(R.string.request_nonetwork);
        }
        if (TextUtils.isEmpty(event.errMsg)) {
            event.errMsg = MeetingTimeActivity.this.getString(R.string.request_error);
        }
        Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
    }

}
