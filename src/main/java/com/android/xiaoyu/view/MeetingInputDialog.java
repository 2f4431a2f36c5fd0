/*
 * Shows a dialog with a title, a text field and cancel and confirm buttons, and hands the trimmed
 * field text to a registered listener on confirm. Constructors only store optional strings and two
 * flags. onCreate inflates the layout, then initView binds the views, fills the field according to
 * the flags, replaces default labels only with non-empty strings, and wires both buttons. Each
 * click handler reads the listener field at click time, so a null listener simply means the dialog
 * closes without a callback.
 */
package com.android.xiaoyu.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.third_xiaoyusdk.R;

public class MeetingInputDialog extends Dialog {

    private OnMeetingInputDialogListner mOnMeetingInputDialogListner;
    private TextView infoTitleTv, cancerTv, sureTv;
    private EditText resonText;
    /**
     * info has two roles: it prefills the field in the read-only and video modes, and it is the
     * toast text when confirm is pressed with an empty field.
     */
    private String info, infoTitle, cancerStr, sureStr;
    /**
     * 编辑文本,默认为编辑状态
     */
    private boolean isEdite = true;
    /**
     * When true, the field shows info unchanged, and its enabled state follows isEdite.
     */
    private boolean isVedio = false;

    public MeetingInputDialog(Context context) {
        super(context);
    }

    public MeetingInputDialog(Context context, int theme) {
        super(context, theme);
    }

    public MeetingInputDialog(Context context, String infoTitle, String info) {
        super(context);
        this.infoTitle = infoTitle;
        this.info = info;
    }

    public MeetingInputDialog(Context context, String infoTitle, String cancerStr, String sureStr) {
        super(context);
        this.infoTitle = infoTitle;
        this.cancerStr = cancerStr;
        this.sureStr = sureStr;
    }

    public MeetingInputDialog(Context context, String infoTitle, String info,boolean isEdite) {
        super(context);
        this.infoTitle = infoTitle;
        this.info = info;
        this.isEdite = isEdite;
    }

    public MeetingInputDialog(Context context, String infoTitle, String info,boolean isEdite,boolean isVedio) {
        super(context);
        this.infoTitle = infoTitle;
        this.info = info;
        this.isEdite = isEdite;
        this.isVedio = isVedio;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.meeting_dialog_input);
        initView();
    }

    private void initView() {
        infoTitleTv = (TextView) findViewById(R.id.txt_title_info);
        resonText = (EditText) findViewById(R.id.edit_account);
        cancerTv = (TextView) findViewById(R.id.cancer_tv);
        sureTv = (TextView) findViewById(R.id.sure_tv);
        // Read-only, non-video mode disables the field and shows the localized prefix followed by
        // info; a null info is appended as the text "null" by string concatenation.
        if (!isEdite && !isVedio) {
            resonText.setEnabled(isEdite);
            resonText.setText(getContext().getString(R.string.meeting_call_the_phone_str) + info);
        }

        // This branch is separate from the one above, which needs isVedio false; with isEdite true
        // the field stays editable but starts with info.
        if (isVedio) {
            resonText.setEnabled(isEdite);
            resonText.setText(info);
        }

        // A null or empty value leaves the layout's default text in place.
        if (!TextUtils.isEmpty(infoTitle)) {
            infoTitleTv.setText(infoTitle);
        }

        if (!TextUtils.isEmpty(cancerStr)) {
            cancerTv.setText(cancerStr);
        }
        if (!TextUtils.isEmpty(sureStr)) {
            sureTv.setText(sureStr);
        }

        cancerTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel notifies the listener, if set, and closes the dialog.
                if (mOnMeetingInputDialogListner != null) {
                    mOnMeetingInputDialogListner.dismissClick();
                }
                dismiss();
            }
        });

        sureTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the prefilled modes this is usually the shown text, so confirm typically
                // forwards it rather than showing the toast.
                String reson = resonText.getText().toString().trim();
                // Empty trimmed input shows info as a toast and keeps the dialog open, without
                // calling the listener.
                if (TextUtils.isEmpty(reson) && !TextUtils.isEmpty(info)) {
                    Toast.makeText(getContext(), info, Toast.LENGTH_LONG).show();
                    return;
                }
                // The string passed here may be empty, when both the field and info are empty or
                // info is null.
                if (mOnMeetingInputDialogListner != null) {
                    mOnMeetingInputDialogListner.onSureClick(reson);
                }
                dismiss();
            }
        });
    }

    /**
     * onSureClick receives the trimmed field text after a confirm that passes the empty check;
     * dismissClick is called only from the cancel button's handler.
     */
    public interface OnMeetingInputDialogListner {
        void onSureClick(String reson);

        void dismissClick();

    }

    public OnMeetingInputDialogListner getmOnMeetingInputDialogListner() {
        return mOnMeetingInputDialogListner;
    }

    /**
     * Can be set before or after the dialog is shown, because the handlers read this field on each
     * click.
     */
    public void setmOnMeetingInputDialogListner(OnMeetingInputDialogListner mOnMeetingInputDialogListner) {
        this.mOnMeetingInputDialogListner = mOnMeetingInputDialogListner;
    }

}
