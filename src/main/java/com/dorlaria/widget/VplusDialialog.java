package com.dorlaria.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorlaria.R;

/**
 * The app's dialog: a title, a message and/or a content view, and up to two buttons (negative on the left, positive
 * on the right). Made with {@link Builder}; the builder's setters also change a dialog it has already created.
 */
public class VplusDialialog extends Dialog {
    private final TextView tvTitle;
    private final TextView tvMessage;
    private final FrameLayout flContent;
    private final Button btnNegative;
    private final Button btnPositive;

    public VplusDialialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_vplus, null);
        tvTitle = (TextView) root.findViewById(R.id.tv_vplus_dialog_title);
        tvMessage = (TextView) root.findViewById(R.id.tv_vplus_dialog_message);
        flContent = (FrameLayout) root.findViewById(R.id.fl_vplus_dialog_content);
        btnNegative = (Button) root.findViewById(R.id.btn_vplus_dialog_negative);
        btnPositive = (Button) root.findViewById(R.id.btn_vplus_dialog_positive);
        setContentView(root);
    }

    /** The right-hand button; hidden until a positive button is set. */
    public Button getPositiveButton() {
        return btnPositive;
    }

    public static class Builder {
        private final VplusDialialog dialog;

        public Builder(Context context) {
            dialog = new VplusDialialog(context);
        }

        /** A view shown between the message and the buttons. */
        public Builder setContentView(View view) {
            dialog.flContent.removeAllViews();
            if (view != null) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                dialog.flContent.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                dialog.flContent.setVisibility(View.VISIBLE);
            } else {
                dialog.flContent.setVisibility(View.GONE);
            }
            return this;
        }

        public Builder setTitle(String title) {
            dialog.tvTitle.setText(title);
            dialog.tvTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
            return this;
        }

        public Builder setMessage(String message) {
            dialog.tvMessage.setText(message);
            dialog.tvMessage.setVisibility(message == null ? View.GONE : View.VISIBLE);
            return this;
        }

        /** Shows the right-hand button; a click closes the dialog, then calls {@code listener} (may be null). */
        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            bindButton(dialog.btnPositive, text, listener);
            return this;
        }

        /** Shows the left-hand button; a click closes the dialog, then calls {@code listener} (may be null). */
        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            bindButton(dialog.btnNegative, text, listener);
            return this;
        }

        /** Whether the back key and a touch outside close the dialog. */
        public Builder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            return this;
        }

        public Dialog create() {
            return dialog;
        }

        /** Shows the dialog and returns it. */
        public Dialog show() {
            dialog.show();
            return dialog;
        }

        public VplusDialialog getIDialog() {
            return dialog;
        }

        private void bindButton(Button button, String text, final View.OnClickListener listener) {
            button.setText(text);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
    }
}
