/*
 * Collects a title, a text, two button labels, their visibility and their click listeners, and
 * showDialog builds a fresh AlertDialog from whatever is set at that moment. The left button
 * becomes the builder's positive button and the right one its negative button. Their labels
 * default to the platform's OK and Cancel strings. Setters called after showDialog affect only the
 * next showDialog, and dismissDialog closes the most recently built dialog.
 */
package com.dorlaria.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * The app's plain dialog: a title, a text and up to two buttons. The left button shows by default (its click
 * closes the dialog, then tells its listener); the right one shows once it is given a text or made visible.
 */
public class PublicDialog {

    public interface OnClickListener {
        void onClick(View view);
    }

    private final Context context;
    private String title;
    private String content;
    private String leftText;
    private String rightText;
    private boolean leftVisible = true;
    /**
     * The right button stays off until setRightButton or setRightButtonVisible(true) is called;
     * giving it a text turns it on.
     */
    private boolean rightVisible = false;
    private OnClickListener leftClick;
    private OnClickListener rightClick;
    /**
     * Replaced on every showDialog; the button clicks and dismissDialog both read this field.
     */
    private AlertDialog dialog;

    public PublicDialog(Context context) {
        this.context = context;
        this.leftText = context.getString(android.R.string.ok);
        this.rightText = context.getString(android.R.string.cancel);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitle(int titleRes) {
        setTitle(context.getString(titleRes));
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContent(int contentRes) {
        setContent(context.getString(contentRes));
    }

    public void setLeftButton(String text) {
        leftText = text;
        leftVisible = true;
    }

    public void setLeftButton(int textRes) {
        setLeftButton(context.getString(textRes));
    }

    public void setRightButton(String text) {
        rightText = text;
        rightVisible = true;
    }

    public void setRightButton(int textRes) {
        setRightButton(context.getString(textRes));
    }

    public void setLeftButtonVisible(boolean visible) {
        leftVisible = visible;
    }

    public void setRightButtonVisible(boolean visible) {
        rightVisible = visible;
    }

    public void setLeftButtonClick(OnClickListener listener) {
        leftClick = listener;
    }

    public void setRightButtonClick(OnClickListener listener) {
        rightClick = listener;
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(content);
        if (leftVisible) {
            builder.setPositiveButton(leftText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (leftClick != null) {
                        // Here which is the positive-button id, so the listener gets the left
                        // button's view from the built dialog.
                        leftClick.onClick(dialog.getButton(which));
                    }
                }
            });
        }
        if (rightVisible) {
            builder.setNegativeButton(rightText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (rightClick != null) {
                        rightClick.onClick(dialog.getButton(which));
                    }
                }
            });
        }
        // The field is set before show, so a click on this dialog finds it set.
        dialog = builder.create();
        dialog.show();
    }

    public void dismissDialog() {
        // Does nothing before the first showDialog or when the dialog is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
