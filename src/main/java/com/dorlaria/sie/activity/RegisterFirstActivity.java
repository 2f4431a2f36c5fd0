/*
 * First registration step: the user enters an 11-character phone number, requests a validation
 * code and types it back to continue. sendCode checks the number, stores it in phone, starts a
 * two-minute countdown on the resend label and asks ContactRequestUtil.getValidateCode for a code,
 * which setValidateCode keeps in validateCode. next compares the typed code with validateCode,
 * ignoring case, and on a match starts the ACTION_REGISTER_SECOND screen with a "phone" extra.
 * Each failure path cancels the timer and restores the resend label. A RegisterEventBus event with
 * isColse set closes the screen.
 */
package com.dorlaria.sie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.contact.utils.ContactRequestUtil;
import com.dorlaria.sie.bean.RegisterEventBus;
import com.dorlaria.sie.utils.LoginUtil;
import com.dorlaria.utils.StringUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegisterFirstActivity extends BaseActivity implements View.OnClickListener{

    private Button btn;
    private EditText codeEd;
    private EditText phoneEditText;
    private TextView timeTv;
    /**
     * Set only by sendCode, so next checks the number captured at the last send, not the current
     * text in the field.
     */
    private String phone;
    /**
     * Created on the first send and restarted on later sends.
     */
    private CountDownTimer timer;
    /**
     * Code returned by the server, compared in next. A failed or empty reply leaves it empty or
     * null.
     */
    private String validateCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
        headerToolbar.setBackgroundColor(getResources().getColor(R.color.register_title_color));
    }

    private void initView() {
        phoneEditText = (EditText) findViewById(R.id.phoneEt);
        codeEd = (EditText) findViewById(R.id.codeEd);
        timeTv = (TextView) findViewById(R.id.btn_forgetpwd_send);
        btn = (Button) findViewById(R.id.register_btn);
        btn.setOnClickListener(this);
        timeTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The resend label requests a code. Any other registered click, here the register button,
        // attempts the next step.
        if(v.getId() == R.id.btn_forgetpwd_send) {
            sendCode();
        } else {
            next();
        }
    }

    private void next() {
        String code = codeEd.getText().toString();
        if(!TextUtils.isEmpty(phone)) {
            // Only the length is checked, so exactly 11 characters of any kind pass.
            if(phone.length() != 11) {
                toast(getString(R.string.input_correct_phone));
                return;
            }
        } else {
            toast(getString(R.string.register_phone_is_not_empty));
            return;
        }

        if(TextUtils.isEmpty(code)) {
            toast(getString(R.string.register_val_code_is_not_right));
            return;
        }

        // On a match the next step starts but this activity stays open. It closes later through
        // the RegisterEventBus event.
        if(code.equalsIgnoreCase(validateCode)) {

            Intent intent = new Intent();
            intent.putExtra("phone", phone);

            intent.setAction(LoginUtil.ACTION_REGISTER_SECOND);
            startActivity(intent);
        } else {
            toast(getString(R.string.register_val_code_is_not_right));
        }
    }

    private void sendCode() {

        phone = phoneEditText.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            if (phone.length() != 11) {
                toast(getString(R.string.input_correct_phone));
                return;
            }
        } else {
            toast(getString(R.string.register_phone_is_not_empty));
            return;
        }
        // The countdown starts before the request so the label is disabled while the request is in
        // flight. The failure paths cancel it again.
        startTimer();
        ContactRequestUtil.getValidateCode(2, RegisterFirstActivity.this, phone, new ContactRequestUtil.onValidateCodeListener() {
            @Override
            public void onSuccess(String value) {
                setValidateCode(value);
            }

            @Override
            public void onFail(String errorMsg) {
                // An empty server message falls back to the generic request-error text.
                if(TextUtils.isEmpty(errorMsg)) {
                    errorMsg = getString(R.string.request_error);
                }

                Toast.makeText(RegisterFirstActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                if(timer != null) {
                    timer.cancel();
                    timeTv.setEnabled(true);
                    timeTv.setClickable(true);
                    timeTv.setPressed(false);
                    timeTv.setText(getString(R.string.get_validate_code));
                }
            }
        });
    }

    /**
     * 重新获取验证码
     */
    private void startTimer(){
        if(timer == null){
            // 2 * 60 * 1000 = 120000 ms, ticking every 1000 ms. The label shows whole seconds
            // left, so 119500 ms displays 119.
            timer = new CountDownTimer(2 * 60 * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    timeTv.setEnabled(false);
                    timeTv.setClickable(false);
                    timeTv.setPressed(true);
                    timeTv.setText(getString(R.string.get_validate_code_again, millisUntilFinished / 1000));
                }

                public void onFinish() {
                    timeTv.setEnabled(true);
                    timeTv.setClickable(true);
                    timeTv.setPressed(false);
                    timeTv.setText(getString(R.string.get_validate_code));
                }
            };
            timer.start();
        } else {
            // Calling start again restarts the full two minutes from the beginning.
            timer.start();
        }
    }

    @Override
    protected void onDestroy() {
        if(timer != null) {
            // Cancelling here stops ticks from updating the label after the activity is destroyed.
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void registerRequestHandler() {
		// Maps request id 326 to success and failure handler names given as strings.
		this.requestCompleteListener.put(326, "sendValidateCodeToAccountSuccess");
		this.requestErrorListener.put(326, "sendValidateCodeToAccountFail");

    }

    public void setValidateCode(String code) {

        this.validateCode = code;
        // A null or empty code counts as failure: it shows the error toast and re-enables the
        // resend label at once instead of waiting out the countdown.
        if (StringUtils.isNullOrEmpty(this.validateCode)) {
            Toast.makeText(RegisterFirstActivity.this, getString(R.string.forgetpwd_validatecode_error), Toast.LENGTH_SHORT).show();
            if(timer != null) {
                timer.cancel();
                timeTv.setEnabled(true);
                timeTv.setClickable(true);
                timeTv.setPressed(false);
                timeTv.setText(getString(R.string.get_validate_code));
            }
        }
    }

    /**
     * 发送验证码结果回调
     *
     * @param data
     *            validateCode
     */
    public void sendValidateCodeToAccountSuccess(HashMap<String, Object> data) {
        this.hideMask();
        if (data != null && data.size() > 0) {
            // String.valueOf turns a missing errCode into the text "null". That matches neither
            // "S" nor "E", so no branch runs and the countdown keeps going.
            String errCode = String.valueOf(data.get("errCode"));
			if (!TextUtils.isEmpty(errCode) && "S".equalsIgnoreCase(errCode)) {
                // A reply without a validateCode key stores an empty code, which the check below
                // treats as an error.
                String validateCode = data.containsKey("validateCode") ? (String) data.get("validateCode") : "";
                this.validateCode = validateCode;
                if (StringUtils.isNullOrEmpty(this.validateCode)) {
                    Toast.makeText(RegisterFirstActivity.this, getString(R.string.forgetpwd_validatecode_error), Toast.LENGTH_SHORT).show();
                    if(timer != null) {
                        timer.cancel();
                        timeTv.setEnabled(true);
                        timeTv.setClickable(true);
                        timeTv.setPressed(false);
                        timeTv.setText(getString(R.string.get_validate_code));
                    }
                }
			} else if (!TextUtils.isEmpty(errCode) && "E".equalsIgnoreCase(errCode)) {
				String errMsg = (String) data.get("errMsg");
                if(TextUtils.isEmpty(errMsg)) {
                    errMsg = getString(R.string.request_error);
                }
				Toast.makeText(RegisterFirstActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                if(timer != null) {
                    timer.cancel();
                    timeTv.setEnabled(true);
                    timeTv.setClickable(true);
                    timeTv.setPressed(false);
                    timeTv.setText(getString(R.string.get_validate_code));
                }
			}
        } else {
            Toast.makeText(RegisterFirstActivity.this, getString(R.string.request_error), Toast.LENGTH_SHORT).show();
            if(timer != null) {
                timer.cancel();
                timeTv.setEnabled(true);
                timeTv.setClickable(true);
                timeTv.setPressed(false);
                timeTv.setText(getString(R.string.get_validate_code));
            }
        }
    }
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object obj) {
        if(null != obj){
            if(obj instanceof RegisterEventBus){
                RegisterEventBus mRegisterEventBus = (RegisterEventBus) obj;
                if(mRegisterEventBus.isColse){
                    finish();
                }
            }
        }
    }


}
