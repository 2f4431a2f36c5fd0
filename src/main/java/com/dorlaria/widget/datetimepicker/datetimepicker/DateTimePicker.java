/*
 * Holds a year, a 0-based month, a day, an hour and a minute, seeded with the current time. It
 * shows them in an AlertDialog that stacks a DatePicker over a 24-hour TimePicker. Confirming
 * copies the pickers' values back into those fields, so the next show starts from the last choice,
 * and passes them to the listener with the day of the week computed through Calendar. Cancelling
 * leaves the fields untouched.
 */
package com.dorlaria.widget.datetimepicker.datetimepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date and a time picked together, shown over the screen of {@code parent}. The date is set with a 1-based
 * month; the listener gets the 0-based month (as Calendar), the day of the week, the clock text "HH:mm", hour
 * and minute.
 */
public class DateTimePicker {

    public interface OnDateTimeSetListener {
        void onDateTimeSet(int year, int month, int day, int dayOfWeek, String clock, int hourOfDay, int minute);
    }

    private final Context context;
    private final View parent;
    private OnDateTimeSetListener listener;
    private int year, month, day, hour, minute;

    private DateTimePicker(Context context, OnDateTimeSetListener listener, View parent) {
        this.context = context;
        this.listener = listener;
        this.parent = parent;
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is 0-based, so one is added here and setDate takes it back off.
        setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    public static DateTimePicker newInstance(Context context, OnDateTimeSetListener listener, View parent) {
        return new DateTimePicker(context, listener, parent);
    }

    public void setOnDateTiemSetListener(OnDateTimeSetListener listener) {
        this.listener = listener;
    }

    /** {@code month} 1..12. */
    public void setDate(int year, int month, int day) {
        this.year = year;
        // Stored 0-based to match DatePicker and Calendar, so month 3 becomes 2.
        this.month = month - 1;
        this.day = day;
    }

    public void setTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public void show() {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final DatePicker date = new DatePicker(context);
        date.updateDate(year, month, day);
        final TimePicker time = new TimePicker(context);
        time.setIs24HourView(true);
        time.setHour(hour);
        time.setMinute(minute);
        content.addView(date);
        content.addView(time);
        // Each call builds new pickers and a new dialog. The cancel button has no listener, so it
        // only closes the dialog.
        new AlertDialog.Builder(context)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        year = date.getYear();
                        month = date.getMonth();
                        day = date.getDayOfMonth();
                        hour = time.getHour();
                        minute = time.getMinute();
                        // A Calendar set to the picked moment yields DAY_OF_WEEK, from 1 for
                        // Sunday to 7 for Saturday. The clock text pads each part to two digits,
                        // so 9 and 5 give "09:05".
                        Calendar c = Calendar.getInstance();
                        c.set(year, month, day, hour, minute);
                        // The fields above are updated even when no listener is set.
                        if (listener != null) {
                            listener.onDateTimeSet(year, month, day, c.get(Calendar.DAY_OF_WEEK),
                                    String.format("%02d:%02d", hour, minute), hour, minute);
                        }
                    }
                })
                .show();
    }
}
