package com.dorlaria.appshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dorlaria.utils.StringUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;

/**
 * An H5 app: the page of the "url" extra in Cordova's web view, with the plugins that res/xml/config.xml names.
 * Extras: url, title (the app's name), appId (the app or public number the page belongs to).
 */
public class H5Activity extends CordovaActivity {
    /** Request code of UploadPlugin's and CameraPlugin's "selectFile": the chosen file's path goes back to the page. */
    private static final int MODAL_RESULT_SELECT_FILE = 1004;

    protected CallbackContext callbackContext;

    /** The answer to a {@link #showTipDialog} dialog: which 0 = confirm, 1 = cancel, and the button's text. */
    public interface DialogCallback {
        void onDialogButtonClick(int which, String msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        if (!StringUtils.isNullOrEmpty(title)) {
            setTitle(title);
        }
        String url = getIntent().getStringExtra("url");
        if (!StringUtils.isNullOrEmpty(url)) {
            loadUrl(url);
        }
    }

    /** The page call that waits for a result this screen receives (a file chosen in the file picker). */
    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void showTipDialog(String title, String msg, final String ok, final String cancel, final DialogCallback callback) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDialogButtonClick(0, ok);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDialogButtonClick(1, cancel);
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == MODAL_RESULT_SELECT_FILE && resultCode == Activity.RESULT_OK && callbackContext != null
                && intent != null) {
            callbackContext.success(intent.getStringExtra("filePath"));
            callbackContext = null;
        }
    }
}
