// Stand-in for com.lvfq.pickerview.TimePickerView, the wheel time picker of the lvfq pickerview library (not
// served on Maven). A dialog of number wheels for the fields of its Type (month, day, hour, minute for
// MONTH_DAY_HOUR_MIN; the year is the one of the time it was given); OK tells the listener the chosen Date.
package com.lvfq.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Each show builds a new dialog of NumberPicker wheels for the fields its Type names, each wheel
 * starting at the setTime value. On OK, the day is first set to 1 so that a change of month cannot
 * roll over, for example from 31 January into March. Fields without a wheel keep their setTime
 * values, and seconds and milliseconds are zeroed. The day wheel's range is fixed by the starting
 * month, so a chosen day is clamped: 31 with February 2023 gives 28.
 */
public class TimePickerView {
    public enum Type {
        ALL, YEAR_MONTH_DAY, HOURS_MINS, MONTH_DAY_HOUR_MIN, YEAR_MONTH
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final Context context;
    private final Type type;
    private final Calendar time = Calendar.getInstance();
    private boolean cyclic;
    private boolean cancelable = true;
    private OnTimeSelectListener listener;
    private AlertDialog dialog;

    public TimePickerView(Context context, Type type) {
        this.context = context;
        this.type = type;
    }

    public void setTime(Date date) {
        time.setTime(date == null ? new Date() : date);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void show() {
        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        final NumberPicker year = wheel(wheels, type == Type.ALL || type == Type.YEAR_MONTH_DAY || type == Type.YEAR_MONTH,
                1970, 2100, time.get(Calendar.YEAR));
        final NumberPicker month = wheel(wheels, type != Type.HOURS_MINS, 1, 12, time.get(Calendar.MONTH) + 1);
        final NumberPicker day = wheel(wheels, type != Type.HOURS_MINS && type != Type.YEAR_MONTH, 1,
                time.getActualMaximum(Calendar.DAY_OF_MONTH), time.get(Calendar.DAY_OF_MONTH));
        final NumberPicker hour = wheel(wheels, type == Type.ALL || type == Type.HOURS_MINS || type == Type.MONTH_DAY_HOUR_MIN,
                0, 23, time.get(Calendar.HOUR_OF_DAY));
        final NumberPicker minute = wheel(wheels, type == Type.ALL || type == Type.HOURS_MINS || type == Type.MONTH_DAY_HOUR_MIN,
                0, 59, time.get(Calendar.MINUTE));
        dialog = new AlertDialog.Builder(context)
                .setView(wheels)
                .setCancelable(cancelable)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Calendar chosen = (Calendar) time.clone();
                        chosen.set(Calendar.SECOND, 0);
                        chosen.set(Calendar.MILLISECOND, 0);
                        chosen.set(Calendar.DAY_OF_MONTH, 1);
                        if (year != null) chosen.set(Calendar.YEAR, year.getValue());
                        if (month != null) chosen.set(Calendar.MONTH, month.getValue() - 1);
                        if (day != null) chosen.set(Calendar.DAY_OF_MONTH,
                                Math.min(day.getValue(), chosen.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        else chosen.set(Calendar.DAY_OF_MONTH, time.get(Calendar.DAY_OF_MONTH));
                        if (hour != null) chosen.set(Calendar.HOUR_OF_DAY, hour.getValue());
                        if (minute != null) chosen.set(Calendar.MINUTE, minute.getValue());
                        if (listener != null) {
                            listener.onTimeSelect(chosen.getTime());
                        }
                    }
                })
                .create();
        dialog.show();
    }

    private NumberPicker wheel(LinearLayout wheels, boolean shown, int min, int max, int value) {
        if (!shown) {
            return null;
        }
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setWrapSelectorWheel(cyclic);
        wheels.addView(picker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }
}
