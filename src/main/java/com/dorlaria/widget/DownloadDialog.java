/*
 * Wraps a horizontal progress dialog scaled 0..100 that the back key cannot cancel. It is created
 * lazily on the first show, so progress updates and complete do nothing before then.
 */
package com.dorlaria.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress of a file going up or down, 0..100; {@link #complete()} closes it.
 */
public class DownloadDialog {
    private final Context context;
    private ProgressDialog dialog;

    public DownloadDialog(Context context) {
        this.context = context;
    }

    public void initView() {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCancelable(false);
    }

    public void show() {
        // Reuses the dialog made by an earlier show or initView, so showing it again keeps its
        // current progress.
        if (dialog == null) {
            initView();
        }
        dialog.show();
    }

    public void updateProgress(int progress) {
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    public void complete() {
        // Only a dialog that is showing is set to 100 and dismissed; otherwise nothing happens.
        if (dialog != null && dialog.isShowing()) {
            dialog.setProgress(100);
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
