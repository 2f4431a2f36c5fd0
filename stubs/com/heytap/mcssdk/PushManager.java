// Plain stand-in for the HeyTap (OPPO) push SDK's PushManager (com.heytap.mcssdk), which can't be had
// here. This host is no HeyTap device, so push is reported as unsupported, no register id is ever
// assigned, and asking for the notification permission does nothing.
package com.heytap.mcssdk;

import android.content.Context;

public class PushManager {
    private static PushManager instance;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public static boolean isSupportPush(Context context) {
        return false;
    }

    /** The id this device was registered with; null, as it never is. */
    public String getRegisterID() {
        return null;
    }

    public void requestNotificationPermission() {
    }
}
