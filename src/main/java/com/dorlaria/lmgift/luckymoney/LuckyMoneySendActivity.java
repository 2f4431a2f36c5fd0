package com.dorlaria.lmgift.luckymoney;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.lmgift.pay.WalletPay;

import java.math.BigDecimal;

/**
 * Sends a lucky money (red packet) into a conversation (extras {@link #EXTRA_ID}: the peer or the group,
 * {@link #EXTRA_TYPE}: 1 single chat, 2 group chat, where it is shared out in a number of packets). The amount is
 * paid at the wallet's cashier, its order holding the number of packets (1 in a single chat); only a paid lucky
 * money goes out: the result RESULT_OK carries {@link #EXTRA_LUCKY_MONEY_ID} (the paid order), {@link #EXTRA_GREETING}
 * and {@link #EXTRA_AMOUNT} (fen). Unpaid, the user is told so and stays on this screen with what he typed.
 */
public class LuckyMoneySendActivity extends BaseActivity {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TYPE = "luckymoney_type";
    public static final String EXTRA_LUCKY_MONEY_ID = "luckyMoneyId";
    public static final String EXTRA_GREETING = "greeting";
    public static final String EXTRA_AMOUNT = "amount";

    private EditText etAmount;
    private EditText etCount;
    private EditText etGreeting;
    private TextView txtState;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_luckymoney_send);
        createCenterTitle(getString(R.string.lm_send_title));
        type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        etAmount = (EditText) findViewById(R.id.et_lm_amount);
        etCount = (EditText) findViewById(R.id.et_lm_count);
        etGreeting = (EditText) findViewById(R.id.et_lm_greeting);
        txtState = (TextView) findViewById(R.id.txt_lm_state);
        findViewById(R.id.layout_lm_count).setVisibility(type == 2 ? View.VISIBLE : View.GONE);
        ((Button) findViewById(R.id.btn_lm_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    protected void registerRequestHandler() {
    }

    /** The typed amount in fen, 0 when it is not a positive amount with at most two decimals. */
    private long getAmountFen() {
        try {
            BigDecimal fen = new BigDecimal(etAmount.getText().toString().trim()).movePointRight(2);
            return fen.signum() > 0 && fen.stripTrailingZeros().scale() <= 0 ? fen.longValueExact() : 0;
        } catch (NumberFormatException | ArithmeticException e) {
            return 0;
        }
    }

    private void send() {
        final long amount = getAmountFen();
        if (amount <= 0) {
            toast(getString(R.string.lm_amount_invalid));
            return;
        }
        long count = 1;
        if (type == 2) {
            try {
                count = Long.parseLong(etCount.getText().toString().trim());
            } catch (NumberFormatException e) {
                count = 0;
            }
            if (count <= 0) {
                toast(getString(R.string.lm_count_invalid));
                return;
            }
            if (amount < count) {
                toast(getString(R.string.lm_amount_too_small));
                return;
            }
        }
        String typed = etGreeting.getText().toString().trim();
        final String greeting = typed.length() > 0 ? typed : getString(R.string.lm_greeting_default);
        long orderId = WalletPay.createOrder(VPClient.getUserId(), amount, count);
        WalletPay.pay(orderId, new WalletPay.PayCallback() {
            @Override
            public void onPayResult(long orderId, boolean paid) {
                if (!paid) {
                    txtState.setText(R.string.lm_unpaid);
                    toast(getString(R.string.lm_unpaid));
                    return;
                }
                Intent data = new Intent();
                data.putExtra(EXTRA_LUCKY_MONEY_ID, orderId);
                data.putExtra(EXTRA_GREETING, greeting);
                data.putExtra(EXTRA_AMOUNT, amount);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
