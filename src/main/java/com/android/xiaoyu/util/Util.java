package com.android.xiaoyu.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.android.xiaoyu.bean.TypeBean;
import com.lvfq.pickerview.TimePickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The meeting screens' pickers: a bottom list of options and a time wheel (lvfq's TimePickerView).
 */
public class Util {

    public interface OnWheelViewClick {
        void onClick(View view, int position);
    }

    public interface TimerPickerCallBack {
        void onTimeSelect(String date, long time);
    }

    /** Shows the options' texts with {@code selected} marked; a tap tells {@code listener} its index and closes. */
    public static void alertBottomWheelOption(Context context, ArrayList<TypeBean> options, int selected,
                                              final OnWheelViewClick listener) {
        String[] texts = new String[options.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = options.get(i).getPickerViewText();
        }
        final AlertDialog[] shown = new AlertDialog[1];
        shown[0] = new AlertDialog.Builder(context)
                .setSingleChoiceItems(texts, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onClick(shown[0].getListView(), which);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        shown[0].show();
    }

    /**
     * Shows the time wheel of {@code type} at {@code time} (ms); the chosen time goes to {@code callBack} as text
     * in {@code format} and in ms.
     */
    public static void alertTimerPicker(Context context, TimePickerView.Type type, final String format,
                                        final TimerPickerCallBack callBack, boolean cyclic, long time) {
        TimePickerView picker = new TimePickerView(context, type);
        picker.setTime(new Date(time));
        picker.setCyclic(cyclic);
        picker.setCancelable(true);
        picker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                if (callBack != null) {
                    callBack.onTimeSelect(new SimpleDateFormat(format).format(date), date.getTime());
                }
            }
        });
        picker.show();
    }
}
