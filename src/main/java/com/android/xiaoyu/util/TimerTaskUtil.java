package com.android.xiaoyu.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

/**
 * Time helpers of the meeting screens: the alarm that AlarmReceiver takes ("com.dorlaria.meeting.reciver.timer"),
 * and a booking time as a 10-minute slot of its day (0..144) and as hour and minute texts.
 */
public class TimerTaskUtil {
    public static final String ACTION_TIMER = "com.dorlaria.meeting.reciver.timer";

    /** Sends the timer broadcast once, {@code delayMillis} from now. */
    public static void startTimer(Context context, long delayMillis) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_TIMER).setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pending);
    }

    /** The 10-minute slot of the day that {@code time} (ms) falls in: 09:30 gives 57. */
    public static int getTimebookInterger(long time) {
        Calendar c = calendar(time);
        return c.get(Calendar.HOUR_OF_DAY) * 6 + c.get(Calendar.MINUTE) / 10;
    }

    /** The hour of {@code time} (ms), two digits. */
    public static String getHourByLong(long time) {
        return twoDigits(calendar(time).get(Calendar.HOUR_OF_DAY));
    }

    /** The minute of {@code time} (ms), two digits. */
    public static String getMinuteByLong(long time) {
        return twoDigits(calendar(time).get(Calendar.MINUTE));
    }

    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }
}
