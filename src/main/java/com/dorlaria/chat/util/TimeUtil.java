package com.dorlaria.chat.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates as texts and milliseconds. */
public class TimeUtil {
    /** strTime read with formatType (a SimpleDateFormat pattern); an unreadable text throws. */
    public static Date stringToDate(String strTime, String formatType) throws ParseException {
        return new SimpleDateFormat(formatType, Locale.getDefault()).parse(strTime);
    }

    public static long dateToLong(Date date) {
        return date.getTime();
    }
}
