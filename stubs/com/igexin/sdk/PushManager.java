// Plain stand-in for the Getui push SDK's PushManager (com.igexin.sdk), which can't be had here.
// It keeps the push state in memory and talks to no server: initialize starts the app's push
// service, turnOnPush hands a client id to the registered intent service, turnOffPush stops
// delivery. Messages reach the app only when something starts the intent service with
// GTIntentService's extras.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static PushManager instance;

    private Class<? extends Service> pushServiceClass;
    private Class<? extends GTIntentService> intentServiceClass;
    private boolean pushOn;
    private String clientId;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public synchronized void initialize(Context context, Class userPushService) {
        pushServiceClass = userPushService;
        if (context != null && userPushService != null) {
            context.startService(new Intent(context, userPushService));
        }
    }

    public synchronized void registerPushIntentService(Context context, Class userIntentService) {
        intentServiceClass = userIntentService;
    }

    public synchronized void turnOnPush(Context context) {
        pushOn = true;
        if (context == null || intentServiceClass == null) {
            return;
        }
        if (clientId == null) {
            // The client id stays the same for one app package, as the real SDK's does for one install.
            clientId = UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString().replace("-", "");
        }
        Intent intent = new Intent(context, intentServiceClass);
        intent.putExtra(GTIntentService.EXTRA_ACTION, GTIntentService.ACTION_CLIENT_ID);
        intent.putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId);
        context.startService(intent);
    }

    public synchronized void turnOffPush(Context context) {
        pushOn = false;
    }

    public synchronized boolean isPushTurnedOn(Context context) {
        return pushOn;
    }
}
