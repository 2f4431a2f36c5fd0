// Plain stand-in for the Getui push SDK's PushService (com.igexin.sdk), which can't be had here.
// The real one keeps the push connection; this one is an empty started service that an app
// subclasses and declares in its manifest.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
