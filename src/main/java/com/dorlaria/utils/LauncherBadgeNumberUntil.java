/*
 * Unread totals are summed from the conversation-history table through the IM client's
 * ChatMouduleTypeManager. When arrays are given, the in-memory latest messages are counted first,
 * and countStoredConversations then adds only the conversations whose moduleType_contactId key was
 * not counted yet. setBadgeNumberXiaoMi attaches the stored total to a notification.
 * setBadgeNumberExceptXiaoMi takes its number from the caller and picks a delivery route by
 * manufacturer. Each of the two returns silently on the other side of the Xiaomi check.
 */
package com.dorlaria.utils;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;

import com.dorlaria.app.VPClient;
import com.dorlaria.badgenumber.BadgeNumberManagerXiaoMi;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpConversationHis;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.msg.ChatMouduleTypeManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The unread count shown on the launcher icon. The count is the sum of the unread messages of the conversations;
 * Xiaomi launchers take it with a notification, Huawei/Honor launchers through their badge provider, other
 * launchers through the BADGE_COUNT_UPDATE broadcast.
 */
public class LauncherBadgeNumberUntil {

    /** Unread messages of all stored conversations. */
    public static int getUnReadMessageNum() {
        // A null skip set means no conversation is skipped; the long sum is cast to int.
        return (int) countStoredConversations(null);
    }

    /**
     * Unread messages of the conversations the arrays hold (each entry is the latest message of one conversation),
     * plus those of the stored conversations that are not among them.
     */
    public static int getUnReadMessageNum(LongSparseArray<? extends AbstractMsgHis>[] arrays) {
        // Keys take the form moduleType + "_" + contactId, the same form countStoredConversations
        // checks; for example, moduleType "chat" with contact 42 gives "chat_42", so that
        // conversation is counted once even when it is also stored.
        Set<String> counted = new HashSet<>();
        long total = 0;
        // Without the IM client the arrays are ignored, and only the stored conversations are
        // summed.
        if (arrays != null && VPIMClient.getInstance() != null) {
            ChatMouduleTypeManager typeManager = VPIMClient.getInstance().getChatMouduleTypeManager();
            for (LongSparseArray<? extends AbstractMsgHis> array : arrays) {
                if (array == null) {
                    continue;
                }
                for (int i = 0; i < array.size(); i++) {
                    AbstractMsgHis msg = array.valueAt(i);
                    if (msg == null || StringUtils.isNullOrEmpty(msg.moduleType)) {
                        continue;
                    }
                    // The contact id comes from the type manager rather than from a field of the
                    // message; it must equal the contactId stored on the conversation for the skip
                    // in countStoredConversations to match.
                    long contactId = typeManager.getContactId(msg);
                    // add returns false for a key already seen, so a conversation that appears in
                    // two arrays adds its unread count only once.
                    if (counted.add(msg.moduleType + "_" + contactId)) {
                        total += typeManager.getUnReadCount(contactId, msg.moduleType);
                    }
                }
            }
        }
        total += countStoredConversations(counted);
        // The cast to int truncates a sum beyond the int range.
        return (int) total;
    }

    private static long countStoredConversations(Set<String> skip) {
        VPClient client = VPClient.getInstance();
        // A missing client, DAO manager or IM client gives 0 rather than an exception.
        if (client == null || client.getDaoManager() == null || VPIMClient.getInstance() == null) {
            return 0;
        }
        long total = 0;
        // Any exception from the query or the counting is printed, and the sum reached so far is
        // returned.
        try {
            List<MpConversationHis> list = VPClient.getDao(MpConversationHis.class).queryForAll();
            ChatMouduleTypeManager typeManager = VPIMClient.getInstance().getChatMouduleTypeManager();
            for (MpConversationHis his : list) {
                if (his == null || StringUtils.isNullOrEmpty(his.moduleType)) {
                    continue;
                }
                if (skip != null && skip.contains(his.moduleType + "_" + his.contactId)) {
                    continue;
                }
                total += typeManager.getUnReadCount(his.contactId, his.moduleType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    /** Puts the unread count on a notification about to be posted (Xiaomi only). */
    public static void setBadgeNumberXiaoMi(Notification notification) {
        if (notification == null || !isXiaoMi()) {
            return;
        }
        // This count uses the stored conversations only, not any in-memory arrays.
        BadgeNumberManagerXiaoMi.setBadgeNumber(notification, getUnReadMessageNum());
    }

    /** Sets the launcher badge on devices other than Xiaomi (there it goes with the notifications). */
    public static void setBadgeNumberExceptXiaoMi(Context context, int number) {
        if (context == null || isXiaoMi()) {
            return;
        }
        // A negative number is sent as 0.
        int count = Math.max(number, 0);
        String packageName = context.getPackageName();
        String launcherClass = getLauncherClassName(context);
        // Both routes need the launcher class name, so without a launch activity nothing is sent.
        if (launcherClass == null) {
            return;
        }
        // A null manufacturer is treated as empty, which sends it down the broadcast route.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        if ("Huawei".equalsIgnoreCase(manufacturer) || "Honor".equalsIgnoreCase(manufacturer)) {
            try {
                Bundle extra = new Bundle();
                extra.putString("package", packageName);
                extra.putString("class", launcherClass);
                extra.putInt("badgenumber", count);
                // The Huawei launcher's badge provider is called with the package, class and
                // count; a failure is only printed, with no fallback to the broadcast.
                context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, extra);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", packageName);
            intent.putExtra("badge_count_class_name", launcherClass);
            context.sendBroadcast(intent);
        }
    }

    private static boolean isXiaoMi() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static String getLauncherClassName(Context context) {
        // The launcher class is the component of the package's own launch intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return null;
        }
        ComponentName component = launch.getComponent();
        return component == null ? null : component.getClassName();
    }
}
