/*
 * Broadcast receiver that compares each intent's action with a fixed timer action; the
 * constant-first equals makes a null action simply not match.
 */
package com.dorlaria.meeting.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.dorlaria.meeting.reciver.timer".equals(intent.getAction())) {
        }
    }
}
