package com.dorlaria.appshop.plugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Helpers of the plugins. */
public class Utils {
    /** A page's date "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") as a Calendar; an unreadable one throws. */
    public static Calendar parseStrToCld(String date) {
        String pattern = date != null && date.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(pattern, Locale.getDefault()).parse(date.trim()));
            return calendar;
        } catch (ParseException | NullPointerException e) {
            throw new IllegalArgumentException("not a date: " + date, e);
        }
    }
}
