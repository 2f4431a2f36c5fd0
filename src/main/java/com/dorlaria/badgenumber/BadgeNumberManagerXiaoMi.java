package com.dorlaria.badgenumber;

import android.app.Notification;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The launcher badge on Xiaomi (MIUI): the count travels with a notification, in the {@code extraNotification}
 * object that MIUI adds to {@link Notification}. Elsewhere the notification is left as it is.
 */
public class BadgeNumberManagerXiaoMi {

    public static void setBadgeNumber(Notification notification, int number) {
        if (notification == null || !"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            return;
        }
        try {
            Field field = notification.getClass().getDeclaredField("extraNotification");
            field.setAccessible(true);
            Object extraNotification = field.get(notification);
            if (extraNotification == null) {
                return;
            }
            Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
            method.setAccessible(true);
            method.invoke(extraNotification, Math.max(number, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
