/*
 * Reads the extras once and fills three texts; whether the lucky money was paid, and its amount,
 * come from WalletPay for the id, not from the extras.
 */
package com.dorlaria.lmgift.luckymoney;

import android.os.Bundle;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.lmgift.pay.WalletPay;
import com.dorlaria.lmgift.utils.DataUtils;

import java.math.BigDecimal;

/**
 * The details of a lucky money (extras "id", "fromId": its sender, "messageContent": the greeting): who sent it,
 * the greeting, and its amount, or that it was not paid.
 */
public class LuckyMoneyDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_luckymoney_detail);
        createCenterTitle(getString(R.string.lm_detail_title));
        // The key is "id" (LuckyMoneySendActivity.EXTRA_ID); 0 when missing.
        long id = getIntent().getLongExtra(LuckyMoneySendActivity.EXTRA_ID, 0);
        long fromId = getIntent().getLongExtra("fromId", 0);
        ((TextView) findViewById(R.id.txt_lm_sender)).setText(getString(R.string.lm_of, DataUtils.getNameById(fromId)));
        ((TextView) findViewById(R.id.txt_lm_greeting)).setText(getIntent().getStringExtra("messageContent"));
        TextView txtAmount = (TextView) findViewById(R.id.txt_lm_amount);
        if (WalletPay.isPaid(id)) {
            // The amount is moved two decimal places left, so 1234 shows as 12.34; toPlainString
            // keeps it out of exponent form.
            txtAmount.setText(getString(R.string.lm_amount_yuan,
                    BigDecimal.valueOf(WalletPay.getAmount(id)).movePointLeft(2).toPlainString()));
        } else {
            txtAmount.setText(R.string.lm_not_paid);
        }
    }

    @Override
    protected void registerRequestHandler() {
    }
}
