package com.dorlaria.chat.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Times as the chat shows them. */
public class TimeUtil {
    public static final String NORMAL_FORMAT = "yyyy-MM-dd HH:mm";
    public static final String FULL_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The time of a message: HH:mm today, "昨天 HH:mm" yesterday, MM-dd HH:mm earlier this year, else
     * yyyy-MM-dd HH:mm. Null gives "".
     */
    public static String getChatItemDate(Date date) {
        if (date == null) {
            return "";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar today = Calendar.getInstance();
        String time = new SimpleDateFormat("HH:mm").format(date);
        if (sameDay(then, today)) {
            return time;
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        if (sameDay(then, yesterday)) {
            return "昨天 " + time;
        }
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm").format(date);
        }
        return new SimpleDateFormat(NORMAL_FORMAT).format(date);
    }

    /** Milliseconds since 1970 as yyyy-MM-dd HH:mm. */
    public static String parseTimeNormal(long millis) {
        return new SimpleDateFormat(NORMAL_FORMAT).format(new Date(millis));
    }

    /** yyyy-MM-dd HH:mm:ss (or yyyy-MM-dd HH:mm) as milliseconds since 1970; 0 when it is no such time. */
    public static long dateStringToLong(String date) {
        if (date == null) {
            return 0;
        }
        for (String format : new String[]{FULL_FORMAT, NORMAL_FORMAT}) {
            try {
                return new SimpleDateFormat(format).parse(date.trim()).getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        return 0;
    }

    /** A duration in minutes as hours and minutes, e.g. 90 gives "1小时30分钟", 120 "2小时", 45 "45分钟". */
    public static String turnToHour(long minutes) {
        long hours = minutes / 60;
        long rest = minutes % 60;
        if (hours == 0) {
            return rest + "分钟";
        }
        return rest == 0 ? hours + "小时" : hours + "小时" + rest + "分钟";
    }

    public static Date stringToDate(String date, String format) throws ParseException {
        return new SimpleDateFormat(format).parse(date);
    }

    public static long dateToLong(Date date) {
        return date.getTime();
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
