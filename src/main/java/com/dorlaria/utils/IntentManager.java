package com.dorlaria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.lmgift.luckymoney.LuckyMoneyDetailActivity;
import com.dorlaria.lmgift.luckymoney.LuckyMoneyGetActivity;
import com.dorlaria.lmgift.luckymoney.LuckyMoneySendActivity;

/**
 * Opens the screens of the app's optional features with their extras.
 */
public class IntentManager {

    /**
     * The lucky money (red packet) screens. They move money, so they open only when the wallet is switched on
     * ({@link VAppConfigManager#isWalletEnable()}); otherwise the user is told and nothing opens.
     */
    public static class LuckyMoneyManager {

        /**
         * The send screen of a conversation, for a result.
         *
         * @param id             the conversation: the peer of a single chat, or the group
         * @param luckymoneyType 1 single chat, 2 group chat
         */
        public static void intentToLuckyMoneySendActivity(Activity activity, long id, int luckymoneyType, int requestCode) {
            if (!isWalletOpen(activity)) {
                return;
            }
            Intent intent = new Intent(activity, LuckyMoneySendActivity.class);
            intent.putExtra(LuckyMoneySendActivity.EXTRA_ID, id);
            intent.putExtra(LuckyMoneySendActivity.EXTRA_TYPE, luckymoneyType);
            activity.startActivityForResult(intent, requestCode);
        }

        /** The screen on which a received lucky money is opened. */
        public static void intentToLuckyMoneyGetActivity(Context context, long id, String moduleType, String name,
                                                         String messageContent, long fromId) {
            if (!isWalletOpen(context)) {
                return;
            }
            Intent intent = new Intent(context, LuckyMoneyGetActivity.class);
            intent.putExtra(LuckyMoneySendActivity.EXTRA_ID, id);
            intent.putExtra("moduleType", moduleType);
            intent.putExtra("name", name);
            intent.putExtra("messageContent", messageContent);
            intent.putExtra("fromId", fromId);
            context.startActivity(intent);
        }

        /** The details of a lucky money. */
        public static void intentToLuckyMoneyDetailActivity(Context context, long id, long fromId, String messageContent) {
            if (!isWalletOpen(context)) {
                return;
            }
            Intent intent = new Intent(context, LuckyMoneyDetailActivity.class);
            intent.putExtra(LuckyMoneySendActivity.EXTRA_ID, id);
            intent.putExtra("fromId", fromId);
            intent.putExtra("messageContent", messageContent);
            context.startActivity(intent);
        }

        private static boolean isWalletOpen(Context context) {
            if (context == null) {
                return false;
            }
            if (!VAppConfigManager.getInstance().isWalletEnable()) {
                Toast.makeText(context, R.string.lm_wallet_disabled, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }
    }
}
