package com.dorlaria.db;

import com.dorlaria.app.VPClient;
import com.dorlaria.utils.SharedPreferencesUtils;

/**
 * Makes the clientId of the records this device creates (messages, files, preferences): the id that names a
 * record before the server has seen it. An id is "&lt;prefix&gt;_&lt;userId&gt;_&lt;time&gt;_&lt;n&gt;": the prefix the
 * server gave at login, the user, the time in milliseconds and a counter of this process.
 */
public class ClientIdGen {
    private static final String PREFIX_KEY = "CLIENT_ID_PREFIX_";

    private static long counter;

    /** Keeps the prefix the server gave the current user at login. */
    public static void saveIdPrefix(long prefix) {
        SharedPreferencesUtils.setLong(PREFIX_KEY + VPClient.getUserId(), prefix);
    }

    /** A new clientId for a record of this user. */
    public static synchronized String genIdByUserAndPrefix(long userId) {
        long prefix = SharedPreferencesUtils.getLong(PREFIX_KEY + userId, 0L);
        counter++;
        return prefix + "_" + userId + "_" + System.currentTimeMillis() + "_" + counter;
    }
}
