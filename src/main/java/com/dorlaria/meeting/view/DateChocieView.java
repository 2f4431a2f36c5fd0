/*
 * Shows today and the next six days as two rows of seven labels: a weekday row and a clickable
 * day-of-month row, both filled once when the view is built. Each date cell carries its position
 * as a string tag. A click highlights that cell, resets the other six, and gives the listener the
 * year-month-day string at the same position. Static helpers build the three parallel seven-entry
 * lists by stepping a Calendar forward one day at a time.
 */
package com.dorlaria.meeting.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlaria.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 一周时间内的日期选择
 */

public class DateChocieView extends LinearLayout implements View.OnClickListener {

    private TextView one_week, two_week, three_week, four_week, five_week, six_week, seven_week, one_date_time,
            two_date_time, three_date_time, four_date_time, five_date_time, six_date_time, seven_date_time;

    /**
     * Both lists hold views in position order 0 to 6, matching index i of the string lists below.
     */
    private List<TextView> weekList;
    private List<TextView> dateList;

    /**
     * Parallel lists indexed by day offset from today: two-digit day numbers, one-character
     * weekday names, and unpadded year-month-day strings that are sent to the listener.
     */
    private List<String> dates;
    private List<String> weeks;
    private List<String> monthAndDay;


    public DateChocieView(Context context) {
        this(context, null);
    }

    public DateChocieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attached to this view, so the findViewById calls in initView can find the children.
        LayoutInflater.from(context).inflate(R.layout.one_week_choice_layout, this);
        initView();
    }

    private void initView() {
        weekList = new ArrayList<>();
        dateList = new ArrayList<>();


        one_week = (TextView) findViewById(R.id.one_week);
        two_week = (TextView) findViewById(R.id.two_week);
        three_week = (TextView) findViewById(R.id.three_week);
        four_week = (TextView) findViewById(R.id.four_week);
        five_week = (TextView) findViewById(R.id.five_week);
        six_week = (TextView) findViewById(R.id.six_week);
        seven_week = (TextView) findViewById(R.id.seven_week);

        weekList.add(one_week);
        weekList.add(two_week);
        weekList.add(three_week);
        weekList.add(four_week);
        weekList.add(five_week);
        weekList.add(six_week);
        weekList.add(seven_week);


        one_date_time = (TextView) findViewById(R.id.one_date_time);
        two_date_time = (TextView) findViewById(R.id.two_date_time);
        three_date_time = (TextView) findViewById(R.id.three_date_time);
        four_date_time = (TextView) findViewById(R.id.four_date_time);
        five_date_time = (TextView) findViewById(R.id.five_date_time);
        six_date_time = (TextView) findViewById(R.id.six_date_time);
        seven_date_time = (TextView) findViewById(R.id.seven_date_time);

        dateList.add(one_date_time);
        dateList.add(two_date_time);
        dateList.add(three_date_time);
        dateList.add(four_date_time);
        dateList.add(five_date_time);
        dateList.add(six_date_time);
        dateList.add(seven_date_time);

        one_date_time.setOnClickListener(this);
        two_date_time.setOnClickListener(this);
        three_date_time.setOnClickListener(this);
        four_date_time.setOnClickListener(this);
        five_date_time.setOnClickListener(this);
        six_date_time.setOnClickListener(this);
        seven_date_time.setOnClickListener(this);

        // The texts are set only here, so a view kept open past midnight still shows the range
        // from when it was built.
        setWeekAndDay();
    }

    private void setWeekAndDay() {
        dates = getSevendate();
        weeks = get7week();
        monthAndDay = get7date();

        for (int i = 0; i < dates.size(); i++) {
            dateList.get(i).setText(dates.get(i));
            // onClick parses this back into the index, e.g. the fourth cell gets "3".
            dateList.get(i).setTag(""+i);  //设置tag目的是为了让点击事件能够精准
        }



        for (int i = 0; i < weeks.size(); i++) {
            weekList.get(i).setText(weeks.get(i));
        }
    }


    @Override
    public void onClick(View v) {
        String tag = v.getTag()+"";
        chanceChoiceBg(tag);
    }

    //根据点击事件更换相应的颜色。
    private void chanceChoiceBg(String tag) {
        if(TextUtils.isEmpty(tag))
            return;
        // Only the date cells have this listener, and setWeekAndDay gives each of them a tag, so
        // the value is always 0 to 6.
        int index = Integer.parseInt(tag);
        for (int i = 0; i < dateList.size(); i++) {
            if (i == index){
                dateList.get(i).setBackgroundResource(R.drawable.bg_date_focused);
                dateList.get(i).setTextColor(Color.WHITE);
            }
            else {
                dateList.get(i).setBackgroundResource(R.drawable.bg_date_normal);
                dateList.get(i).setTextColor(Color.BLACK);
            }
        }

        if(monthAndDay == null)
            return;

        if(onDateChoiceInterface!=null){
            // Sends the unpadded form, e.g. the seventh day of the third month ends in "-3-7", not
            // the two-digit text shown in the cell.
            onDateChoiceInterface.onDateChoice(monthAndDay.get(index));
        }
    }

    /**
     * 获取星期几
     */
    public static String getWeek(String sdate){
//        再转换为时间
        SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        // If parsing fails, the trace is printed and the calendar keeps the current time, so
        // today's weekday is returned.
        try {
            c.setTime(sdfInput.parse(sdate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String week="";
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; exactly one branch matches, giving
        // a single Chinese character.
        if (c.get(Calendar.DAY_OF_WEEK) == 1){
             week += "日";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 2){
             week = week+"一";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 3){
            week = week+"二";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 4){
             week = week+"三";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 5){
             week = week+"四";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 6){
             week = week+"五";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 7){
             week = week+"六";
        }
        return week;
    }

    /**
     * 获取月的后几天
     */
    public static List<String> getSevendate(){
        List<String> sevenDate = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Changing the zone keeps the instant but recomputes the fields, so the day numbers follow
        // UTC+8 rather than the device zone.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        int day = 0;
        for (int i = 0; i < 7; i++) {
            day = calendar.get(Calendar.DATE);
            // Pads single digits, e.g. 5 becomes "05".
            if (day < 10){
                sevenDate.add("0"+day);
            }else{
                sevenDate.add(day+"");
            }
            // add rolls over month ends, so day 31 is followed by day 1 of the next month, shown
            // as "01".
            calendar.add(Calendar.DATE, 1);
        }
            return sevenDate;
    }


    public static List<String> get7date(){
        List<String> sevenDate = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        for (int i = 0; i < 7; i++) {
            // Calendar.MONTH is zero-based, hence the +1; month and day are not padded.
            sevenDate.add(String.valueOf(calendar.get(Calendar.YEAR))+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+calendar.get(Calendar.DATE));
            calendar.add(Calendar.DATE, 1);
        }
        return  sevenDate;
    }

    /**
     * 获取未来七天对应的星期
     */
    public static List<String> get7week(){
        List<String> sevenweek = new ArrayList<>();
        // Reuses get7date so the weekdays match the same seven dates; getWeek can read the
        // unpadded month and day because SimpleDateFormat accepts numeric fields of any width when
        // parsing.
        List<String> sevendate = get7date();
        for (String s : sevendate) {
            sevenweek.add(getWeek(s));
        }
        return sevenweek;
    }



    private OnDateChoiceInterface onDateChoiceInterface;

    public OnDateChoiceInterface getOnDateChoiceInterface() {
        return onDateChoiceInterface;
    }

    /**
     * May be null; clicks then only change the cell colors.
     */
    public void setOnDateChoiceInterface(OnDateChoiceInterface onDateChoiceInterface) {
        this.onDateChoiceInterface = onDateChoiceInterface;
    }

    public interface OnDateChoiceInterface{
        public void onDateChoice(String date);
    }
}
