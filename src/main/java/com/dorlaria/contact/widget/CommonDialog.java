/*
 * Wraps a Dialog built on the dialog_common layout and gives it a title, a hint line, an input box
 * and two buttons. The constructor looks the views up once and wires both buttons to the listener.
 * Callers set the content, then showDialog and, when done, closeDialog. The buttons don't dismiss
 * the dialog themselves, so a listener that wants it gone must call closeDialog.
 */
package com.dorlaria.contact.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlaria.R;

/**
 * A dialog with a title, a hint line or an input box, and two buttons (cancel on the left, ok on the right).
 * The input keeps at most {@link #setEtInputMaxLen(int)} characters.
 */
public class CommonDialog {
    private final Dialog dialog;
    private final TextView tvTitle;
    private final TextView tvHint;
    private final EditText etInput;
    private OnBtnClickListener listener;

    public interface OnBtnClickListener {
        void onLeftBtnClick(View view);

        void onRightBtnClick(View view);
    }

    public CommonDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_common);
        tvTitle = (TextView) dialog.findViewById(R.id.tv_common_dialog_title);
        tvHint = (TextView) dialog.findViewById(R.id.tv_common_dialog_hint);
        etInput = (EditText) dialog.findViewById(R.id.et_common_dialog_input);
        dialog.findViewById(R.id.btn_common_dialog_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set after the dialog is built;
                // a click before any listener is set does nothing and leaves the dialog open.
                if (listener != null) {
                    listener.onLeftBtnClick(v);
                }
            }
        });
        dialog.findViewById(R.id.btn_common_dialog_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightBtnClick(v);
                }
            }
        });
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setEtInputMaxLen(int maxLen) {
        // setFilters replaces the filters the box had, so calling this twice keeps only the later
        // limit.
        etInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
    }

    public void setTvHintVisible(boolean visible) {
        tvHint.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setEtInputVisible(boolean visible) {
        etInput.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setEtInputHint(String hint) {
        etInput.setHint(hint);
    }

    /**
     * Gives the raw view to callers that need more than the setters offer.
     */
    public EditText getEtInput() {
        return etInput;
    }

    /**
     * The text is trimmed, so "  ab " gives "ab" and a box of only spaces gives "".
     */
    public String getEtInputText() {
        return etInput.getText().toString().trim();
    }

    public void setOnBtnClickListener(OnBtnClickListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        dialog.show();
    }

    public void closeDialog() {
        dialog.dismiss();
    }
}
