/*
 * Turns a message timestamp into a label relative to today: the time of day for today, a
 * "yesterday" string for one day, a localized date and time for two to six days, and a weekday
 * name for older dates. Labels and patterns come from app resources through VPClient's application
 * context.
 */
package com.dorlaria.sie.utils;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.app.VPClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    public static String getConversationDate(Date date) {
        if (date == null) {
            return "";
        }
        String returnMsg = "";
        Date now = new Date();
        int hour = date.getHours();
        // Formatting and then re-parsing as yyyy-MM-dd drops the time of day, so the difference
        // counts calendar days. For example, 23:50 yesterday compared with 00:10 now gives 1, not
        // 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr1 = sdf.format(date);
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr2 = sdf.format(now);
        try {
            Date oneDate = sdf.parse(dateStr1);
            Date twoDate = sdf.parse(dateStr2);

            long beforeDay = twoDate.getTime() - oneDate.getTime();
            // Dividing by the milliseconds in a day gives whole days. Math.abs makes a future date
            // count the same as a past one.
            beforeDay = Math.abs(beforeDay / 86400000L);

            if (beforeDay > 1) {
                if (beforeDay > 6) {
                    returnMsg = getBeforeDayWeek(now, (int) beforeDay);
                } else {
                    String message_senddate = VPClient.getInstance().getApplicationContext().getString(R.string.message_senddate);
                    // The resource string's placeholders are filled with the year, month and day
                    // pattern letters to build a localized date pattern.
                    String reFormat_senddate = String.format(message_senddate, "yyyy", "MM", "dd");
                    SimpleDateFormat sdf2 = new SimpleDateFormat(reFormat_senddate);
                    returnMsg = sdf2.format(date) + " " + new SimpleDateFormat("HH:mm").format(date);
                }
            } else if (beforeDay == 1) {
                returnMsg = VPClient.getInstance().getApplicationContext().getString(R.string.message_senddate_yesterday);
            } else {
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
                returnMsg = sdf2.format(date);
            }
        } catch (ParseException e) {
            returnMsg = "";
        }
        return returnMsg;
    }

    /**
     * Moves the calendar back beforeNum days from outDate and returns that day's weekday name.
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
     * datetime_week from 0 to 6. For example, outDate on a Wednesday with beforeNum 10 lands on a
     * Sunday, which is index 0.
     */
    public static String getBeforeDayWeek(Date outDate, int beforeNum) {
        String[] weeksList = VPClient.getInstance().getApplicationContext().getResources().getStringArray(R.array.datetime_week);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar instance = Calendar.getInstance();
        instance.setTime(outDate);
        int week = instance.get(Calendar.DAY_OF_WEEK);
        week--;
        instance.add(Calendar.DATE, -beforeNum);
        week = instance.get(Calendar.DAY_OF_WEEK) - 1;
        week = week < 0 ? 0 : week;
        return weeksList[week];
    }

}
