// Plain stand-in for the Getui push SDK's GTIntentService (com.igexin.sdk), which can't be had here.
// The app subclasses it to receive push events. Each start intent carries EXTRA_ACTION and that
// event's data; the event is handed to the matching callback on the service's worker thread.
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Dispatches each start intent by its EXTRA_ACTION number to one abstract callback on
 * IntentService's worker thread; a null intent, or an action that is missing or unknown, is
 * dropped.
 */
public abstract class GTIntentService extends IntentService {
    public static final String EXTRA_ACTION = "com.igexin.sdk.action";
    public static final String EXTRA_CLIENT_ID = "com.igexin.sdk.clientId";
    public static final String EXTRA_PAYLOAD = "com.igexin.sdk.payload";
    public static final String EXTRA_ONLINE = "com.igexin.sdk.online";

    public static final int ACTION_SERVICE_PID = 1;
    public static final int ACTION_CLIENT_ID = 2;
    public static final int ACTION_MESSAGE_DATA = 3;
    public static final int ACTION_ONLINE_STATE = 4;
    public static final int ACTION_COMMAND_RESULT = 5;
    public static final int ACTION_NOTIFICATION_ARRIVED = 6;
    public static final int ACTION_NOTIFICATION_CLICKED = 7;

    public GTIntentService() {
        super("GTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext() != null ? getApplicationContext() : this;
        switch (intent.getIntExtra(EXTRA_ACTION, 0)) {
            case ACTION_SERVICE_PID:
                onReceiveServicePid(context, android.os.Process.myPid());
                break;
            case ACTION_CLIENT_ID:
                onReceiveClientId(context, intent.getStringExtra(EXTRA_CLIENT_ID));
                break;
            case ACTION_MESSAGE_DATA:
                onReceiveMessageData(context, new GTTransmitMessage(intent.getByteArrayExtra(EXTRA_PAYLOAD)));
                break;
            case ACTION_ONLINE_STATE:
                onReceiveOnlineState(context, intent.getBooleanExtra(EXTRA_ONLINE, false));
                break;
            case ACTION_COMMAND_RESULT:
                // The command-result and notification messages are built empty here, unlike the
                // Getui SDK, whose messages carry that command's or notification's data, so these
                // callbacks receive nothing to read.
                onReceiveCommandResult(context, new GTCmdMessage());
                break;
            case ACTION_NOTIFICATION_ARRIVED:
                onNotificationMessageArrived(context, new GTNotificationMessage());
                break;
            case ACTION_NOTIFICATION_CLICKED:
                onNotificationMessageClicked(context, new GTNotificationMessage());
                break;
            default:
                break;
        }
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);
}
