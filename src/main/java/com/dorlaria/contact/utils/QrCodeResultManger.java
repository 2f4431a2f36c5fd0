package com.dorlaria.contact.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.dorlaria.R;
import com.dorlaria.activity.VBrowserActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Follows the text read from a QR code: a web address opens in the app's browser page; any other text is shown
 * as it is.
 */
public class QrCodeResultManger {
    private final Context context;

    public QrCodeResultManger(Context context) {
        this.context = context;
    }

    /**
     * @param type where the code was read (0: a picture in the image viewer)
     */
    public void doReuslt(String result, int type) {
        if (result == null) {
            return;
        }
        String text = result.trim();
        String lower = text.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            Intent intent = new Intent(context, VBrowserActivity.class);
            intent.putExtra("url", text);
            intent.putExtra("title", "");
            context.startActivity(intent);
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.qrcode_result_title)
                .setMessage(text)
                .setPositiveButton(R.string.qrcode_result_ok, null)
                .show();
    }

    public void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
