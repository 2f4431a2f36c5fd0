/*
 * Shows a check-in's title, address and sign-in window in a dialog inflated from a layout. The
 * values come from the constructor and are written to the views once, in onCreate, and the close
 * button dismisses the dialog.
 */
package com.dorlaria.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.chat.bean.CheckInArguments;

/** The details of a check-in message: its title, place and time window; a button closes it. */
public class CheckInDialog extends Dialog {
    private final CheckInArguments arguments;
    private final String title;

    public CheckInDialog(Context context, CheckInArguments arguments, String title) {
        super(context);
        this.arguments = arguments;
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_check_in);
        ((TextView) findViewById(R.id.tv_check_in_dialog_title)).setText(title);
        // Without arguments, the address and time views keep what the layout gives them. The time
        // reads e.g. "A 至 B" for start A and end B.
        if (arguments != null) {
            ((TextView) findViewById(R.id.tv_check_in_dialog_address)).setText(arguments.addressName);
            ((TextView) findViewById(R.id.tv_check_in_dialog_time)).setText(arguments.signStart + " 至 " + arguments.signEnd);
        }
        findViewById(R.id.btn_check_in_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
