/*
 * Shows the sender's name (the "name" extra) and the greeting, and keeps id, fromId and the
 * greeting in fields for open(). WalletPay is asked about payment only when Open is tapped: an
 * unpaid lucky money disables the button, a paid one opens the detail screen and closes this one.
 */
package com.dorlaria.lmgift.luckymoney;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.lmgift.pay.WalletPay;
import com.dorlaria.utils.IntentManager;

/**
 * A received lucky money (extras "id", "moduleType", "name": the sender's, "messageContent": the greeting,
 * "fromId"): the user opens it; a lucky money that its sender has not paid can't be opened.
 */
public class LuckyMoneyGetActivity extends BaseActivity {
    /**
     * 0 when the extra is missing; open() then asks WalletPay about id 0.
     */
    private long id;
    private long fromId;
    private String messageContent;
    private TextView txtState;
    private Button btnOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_luckymoney_get);
        createCenterTitle(getString(R.string.lm_title));
        id = getIntent().getLongExtra(LuckyMoneySendActivity.EXTRA_ID, 0);
        fromId = getIntent().getLongExtra("fromId", 0);
        messageContent = getIntent().getStringExtra("messageContent");
        String name = getIntent().getStringExtra("name");
        ((TextView) findViewById(R.id.txt_lm_sender)).setText(getString(R.string.lm_of, name == null ? "" : name));
        ((TextView) findViewById(R.id.txt_lm_greeting)).setText(messageContent);
        txtState = (TextView) findViewById(R.id.txt_lm_state);
        btnOpen = (Button) findViewById(R.id.btn_lm_open);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
    }

    @Override
    protected void registerRequestHandler() {
    }

    private void open() {
        // Once the lucky money is found unpaid, the button stays disabled for the rest of this
        // screen, with no retry.
        if (!WalletPay.isPaid(id)) {
            txtState.setText(R.string.lm_not_paid);
            btnOpen.setEnabled(false);
            return;
        }
        // finish() takes this screen off the stack, so Back from the detail screen does not land
        // here again.
        IntentManager.LuckyMoneyManager.intentToLuckyMoneyDetailActivity(this, id, fromId, messageContent);
        finish();
    }
}
