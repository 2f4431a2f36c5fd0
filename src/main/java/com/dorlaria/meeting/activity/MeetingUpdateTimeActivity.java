/*
 * Lets the user change a meeting's start time and duration and submits the change to the server.
 * The meeting arrives through the "meetings" intent extra. The date and duration fields open
 * pickers that store the new value and set a flag. The menu's done item sends request 1021 only
 * when at least one flag is set. Values the user did not touch come from the meeting, and a
 * success reply with code "s" closes the screen.
 */
package com.dorlaria.meeting.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.xiaoyu.bean.TypeBean;
import com.android.xiaoyu.util.Util;
import com.lvfq.pickerview.TimePickerView;
import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.chat.util.TimeUtil;
import com.dorlaria.plugin.beans.gen.MpMeetings;
import com.dorlaria.request.RequestErrorEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 修改会议时间
 */
public class MeetingUpdateTimeActivity extends BaseActivity implements View.OnClickListener{
    
    /**
     * Read from the "meetings" extra; it supplies the stored start and duration whenever the user
     * leaves one unchanged.
     */
    private MpMeetings mpMeetings;
    //会议开始时间
    private long beginTimeApportMent = 0;
    //30分钟为一周期
    private int durMinute = 30;
    //5分钟
    private int meetingMin = 5;

    /**
     * Set once a duration is picked; hasCheckedMinute does the same for the start time, and
     * together they decide whether anything is submitted.
     */
    private boolean hasChecked = false;
    
    private boolean hasCheckedMinute = false;
    
    /**
     * Rebuilt from the string array each time the duration picker opens; dateIndex keeps the last
     * choice so the wheel reopens on it.
     */
    private ArrayList<TypeBean> durDateList = new ArrayList<>();
    private int dateIndex = 0;
    
    private TextView meeting_gropu_date;
    private TextView meeting_gropu_dur_time;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_meeting_time_layout);
        mpMeetings = (MpMeetings) getIntent().getSerializableExtra("meetings");
        beginTimeApportMent = tureBeginTime();
        initView();
    }

    private void initView() {
        meeting_gropu_date =(TextView) findViewById(R.id.meeting_gropu_date);
        meeting_gropu_dur_time =(TextView) findViewById(R.id.meeting_gropu_dur_time);
        meeting_gropu_date.setOnClickListener(MeetingUpdateTimeActivity.this);
        meeting_gropu_dur_time.setOnClickListener(MeetingUpdateTimeActivity.this);
        
        if (null != mpMeetings){
            // The fields show the meeting's stored start and duration, not the rounded default
            // held in beginTimeApportMent.
            Date date = new Date(mpMeetings.beginDate);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            meeting_gropu_date.setText(format.format(date));
            meeting_gropu_dur_time.setText(TimeUtil.turnToHour(mpMeetings.duration));
        }
    }

    /**
     * @Title: getMeetingBeginTime 
     * @Description: 获取默认的会议开始时间
     */
    private String getMeetingBeginTime() {
        Calendar calendar = Calendar.getInstance();//获取日历对象
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);//获取年份
        int month = calendar.get(Calendar.MONTH);//获取月份
        int day = calendar.get(Calendar.DATE);//获取日
        int hour = calendar.get(Calendar.HOUR_OF_DAY);//小时
        int minute = calendar.get(Calendar.MINUTE);//分
        // Uses the same rounding as tureBeginTime, but starts from the current time without the
        // extra 20 minutes in milliseconds. The result is a string with a full-width colon; for
        // example, 10:03 gives minute 23, which becomes 20 + 10 = 30.
        minute += 20;
        if (minute%meetingMin == 0){
            minute += meetingMin;
        }else {
            int a = minute%meetingMin;
            minute -= a;
            minute  += meetingMin*2;
        }
        if (minute>60 || minute == 60){
            minute -= 60;
            hour++;
        }
        return new StringBuilder()
        .append(year).append("-")
        .append((month + 1) < 10 ? "0" + (month + 1) : (month + 1))
        .append("-")
        .append((day < 10) ? "0" + day : day)
        .append(" ")
        .append((hour < 10) ? "0" + hour : hour).append("：")
        .append((minute < 10) ? "0" + minute : minute).toString();
    }

    @Override
    protected void registerRequestHandler() {
        // 更新会议
        requestCompleteListener.put(1021, "rejectMeetingAppointmentSuccess");
        // Both handlers are looked up by these method names, so renaming a method means updating
        // its string.
        requestErrorListener.put(1021, "accessMeetingFail");
    }
    
    public void rejectMeetingAppointmentSuccess(HashMap<String, Object> params){
        hideMask();
        if(params != null && params.size()>0){
            String errCode = (String) params.get("errCode");
            // Only an errCode of "s", in any letter case, counts as success; any other reply just
            // removes the mask and keeps the screen open.
            if(!TextUtils.isEmpty(errCode) && "s".equalsIgnoreCase(errCode)){
                finish();
                toast(getString(R.string.meeting_update_meeting_time_sucess_str));
            }
        }
    }
    
    
    
    public void accessMeetingFail(RequestErrorEvent event) {
        hideMask();
        // A missing network replaces the server message; if the message is still empty, the
        // generic error text is used.
        if (event != null && event.exception != null && event.exception instanceof NoConnectionError) {
            event.errMsg = MeetingUpdateTimeActivity.this.getString(R.string.request_nonetwork);
        }
        if (TextUtils.isEmpty(event.errMsg)) {
            event.errMsg = MeetingUpdateTimeActivity.this.getString(R.string.request_error);
        }
        Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
    }
    



    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.meeting_gropu_date){
            choiceDateTime();
        }else if (v.getId() == R.id.meeting_gropu_dur_time){
            choiceMeetingDur();
        }
    }

    private void choiceDateTime() {
        // The picker opens at the current start value and hands back both the formatted text and
        // the time in milliseconds.
        Util.alertTimerPicker(MeetingUpdateTimeActivity.this, TimePickerView.Type.MONTH_DAY_HOUR_MIN, "yyyy-MM-dd HH:mm", new Util.TimerPickerCallBack() {
            @Override
            public void onTimeSelect(String str, long time) {
                beginTimeApportMent = time;
                meeting_gropu_date.setText(str);
                hasCheckedMinute = true;
            }
        }, true, beginTimeApportMent);
    }
    
    /**
     * @return 开始时间的毫秒值
     * @Title: tureBeginTime
     * @Description: 获取5的倍数的最小时间
     */
    private long tureBeginTime() {
        // Twenty minutes are added twice: once here in milliseconds and once below to the minute
        // field. The minute is then snapped to a multiple of 5 that is at least 5 higher. Example:
        // at 10:03 this gives 10:23, minute 43, remainder 3, so 40 + 10 = 50 and the result is
        // 10:50. At 10:05 it gives 10:25, minute 45 divides evenly, so the result is 10:50.
        beginTimeApportMent = System.currentTimeMillis()+20*60*1000;
        Calendar calendar = Calendar.getInstance();//获取日历对象
        calendar.setTimeInMillis(beginTimeApportMent);
        int year = calendar.get(Calendar.YEAR);//获取年份
        int month = calendar.get(Calendar.MONTH);//获取月份
        int day = calendar.get(Calendar.DATE);//获取日
        int hour = calendar.get(Calendar.HOUR_OF_DAY);//小时
        int minute = calendar.get(Calendar.MINUTE);//分
        minute += 20;
        if (minute%meetingMin == 0){
            minute += meetingMin;
        }else {
            int a = minute%meetingMin;
            minute -= a;
            minute  += meetingMin*2;
        }
        // The minute can reach at most 89, so at most one hour carries over; calendar.set lets an
        // hour of 24 roll into the next day.
        if (minute>60 || minute == 60){
            minute -= 60;
            hour++;
        }
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();

    }
    
    private void choiceMeetingDur() {
        String str[] = getResources().getStringArray(R.array.meeting_dete_dur_arr);
        durDateList.clear();
        for (int i=0;i<str.length;i++){
            TypeBean bean = new TypeBean(i,str[i]);
            durDateList.add(bean);
        }
        Util.alertBottomWheelOption(MeetingUpdateTimeActivity.this, durDateList, dateIndex, new Util.OnWheelViewClick() {
            @Override
            public void onClick(View view, int position) {
                hasChecked = true;
                dateIndex = position;
                meeting_gropu_dur_time.setText(durDateList.get(position).getPickerViewText());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_more, menu);
        // Every item in menu_more is retitled to the done label; only item_more triggers
        // submission.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setTitle("完成");
        }
        return true;
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.item_more) {
            // Without a changed start time or duration nothing is sent, and a no-change notice is
            // shown instead.
            if (hasCheckedMinute||hasChecked){
                updateTime();
            }else {
                toast("未发现改动无需提交");
            }
            
        }
        return super.onOptionsItemSelected(item);
    }

    
    
    
    /**
     * @Title: updateTime 
     * @Description: 修改会议时间
     */
    
    private void updateTime(){
        // A zero start time is refused with a prompt to pick one.
        if(beginTimeApportMent == 0) {
            toast(getString(R.string.meeting_choice_meeting_time_str));
            return;
        }
        // An untouched start time falls back to the meeting's stored start, so the rounded default
        // is never submitted on its own.
        if (!hasCheckedMinute){
            beginTimeApportMent = mpMeetings.beginDate;
        }
        long duration;
        if (hasChecked){
            // Picker index i gives durMinute × (i + 1); for example, index 2 sends 30 × 3 = 90.
            duration = durMinute*(dateIndex+1);
        }else {
            // An unchanged duration sends the meeting's stored duration.
            duration = mpMeetings.duration;
        }
        if (null != mpMeetings){
            // Sends the meeting id, user id, duration and start time in milliseconds as
            // alternating key and value entries.
            VPClient.sendRequest(1021, new Object[] { "meetingId", mpMeetings.meetingId, "userId", VPClient.getUserId(),"duration",duration,"beginDate",beginTimeApportMent});
        }
        
    }

}
