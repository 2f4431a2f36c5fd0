/*
 * Drives an account-and-password login screen that can switch on an SMS code step. When the
 * account field loses focus with a changed value, a probe goes out through
 * LoginUtil.loginValidCode and the next reply is flagged as that probe. loginSuccess and loginFail
 * then either toggle the phone and code rows or, for a real login, open MainActivity or show a
 * toast. When the code step is on, the user's phone is looked up by account, a code is requested
 * under id 2001, and a 120-second CountDownTimer locks the send button. isOpenCode, phone and
 * validateCode are shared by these callbacks.
 */
package com.dorlaria.sie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.bean.LogoutEvent;
import com.dorlaria.contact.utils.ContactRequestUtil;
import com.dorlaria.manager.AppUpgradeManager;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.sie.utils.LoginUtil;
import com.dorlaria.utils.DeviceUtils;
import com.dorlaria.utils.EncryptUtils;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText etAccount;
    protected TextView btnSend;
    protected EditText etCode;
    private EditText etPwd;
    private TextView tvLogin;
    private TextView tvCancel;
    private TextView tvQuestion;
    private TextView tvRegister;
    private String account;
    private String pwd;
    private String code;
    protected String phone;
    protected EditText tvPhone;
    protected RelativeLayout rlPhone;
    protected RelativeLayout rlValidate;
    /**
     * Is "Y" while the phone and code rows are in use and "N" otherwise; checkData and onClick
     * only read the phone and code when it is "Y".
     */
    protected String isOpenCode = "N";
    /**
     * Holds the code returned by the send-code reply. checkData compares the typed code to it, and
     * the timer's onFinish empties it, so a code stops matching after 120 seconds.
     */
    protected String validateCode="";
    protected boolean isHasCancel = false;
    private View bottomView;
    private TextView tvShowPhoneNum;
    protected boolean isUnlockGesture = false;
    private boolean isCheckUpdate = true;
    /**
     * Holds the account seen at the last focus loss, so the probe fires only when the account text
     * changes. It starts empty, so the first non-empty account always triggers a probe.
     */
    private String accountTem = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initIntent();
        initUI();
        initAccountInfo();
        computeBottomView();
        checkUpdate();
        //获取是否开启短信验证
        VPClient.sendRequest(2003, new Object[]{"", ""});
    }

    private void computeBottomView(){
        bottomView = findViewById(R.id.view_bottom);
        if(bottomView != null){
            int heightPixels = getResources().getDisplayMetrics().heightPixels;
            ViewGroup.LayoutParams layoutParams = bottomView.getLayoutParams();
            // Sizes the bottom spacer to 24% of the screen height, truncated: a 1920-pixel screen
            // gives 460 pixels (460.8 cut down).
            layoutParams.height = (int)(heightPixels*0.24);
        }
    }

    private void initIntent() {
        isHasCancel = getIntent().getBooleanExtra("isHasCancel", false);
        isUnlockGesture = getIntent().getBooleanExtra("isUnlockGesture", false);
        // isCheckUpdate keeps its default of true unless the extra is present, so a caller can
        // only turn the check off by passing the extra explicitly.
        if (getIntent().hasExtra("isCheckUpdate"))
            isCheckUpdate = getIntent().getBooleanExtra("isCheckUpdate", true);
    }

    private void initUI() {
        etAccount = (EditText) findViewById(R.id.et_login_account);
        etPwd = (EditText) findViewById(R.id.et_login_pwd);
        rlPhone = (RelativeLayout) findViewById(R.id.rl_phone);
        rlValidate = (RelativeLayout) findViewById(R.id.rl_validate);
        tvPhone = (EditText) findViewById(R.id.et_phone_num);
        etCode = (EditText) findViewById(R.id.edit_forgetpwd_validate_code);
        btnSend = (TextView) findViewById(R.id.btn_forgetpwd_send);
        btnSend.setOnClickListener(this);
        tvLogin = (TextView) findViewById(R.id.btn_login_login);
        tvCancel = (TextView) findViewById(R.id.text_login_cancel);
        tvQuestion = (TextView) findViewById(R.id.text_login_question);
        tvRegister = (TextView) findViewById(R.id.text_login_user_register);
        tvShowPhoneNum = (TextView) findViewById(R.id.tv_show_phone_num);

        tvLogin.setOnClickListener(this);
        tvQuestion.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvRegister.setOnClickListener(this);

        if (isHasCancel) {
            tvCancel.setVisibility(View.VISIBLE);
        } else {
            tvCancel.setVisibility(View.INVISIBLE);
        }

        tvPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Copies the phone text on every focus change, gained or lost, so the send branch
                // of onClick sees what was typed.
                phone = tvPhone.getText().toString();
            }
        });

        etAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                account = ((EditText) v).getText().toString().trim();
                // A probe is sent only on focus loss, and only when the account differs from
                // accountTem. It resets isOpenCode and sets isFirstTimeLoadValidCode so the next
                // login reply is treated as this probe rather than a real login; password, code
                // and phone go as null.
                if (!hasFocus){
                    try {
                        if(!accountTem.equals(account)) {
                            //获取是否开启短信验证
                            isOpenCode = "N";
                            isFirstTimeLoadValidCode = true;
                            LoginUtil.loginValidCode(account, null, null, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Recorded even if the probe threw, so the same account is not probed again on
                    // the next blur.
                    accountTem = account;
                }
            }
        });

        // Both rows start hidden; only setValiLayoutVisible shows them.
        rlPhone.setVisibility(View.GONE);
        rlValidate.setVisibility(View.GONE);
    }

    protected void initAccountInfo() {
    }

    @Override
    public void onClick(View v) {
        // When the code step is on and the phone field is editable, phone is refreshed from the
        // field before any branch uses it. When a looked-up number is shown instead, tvPhone is
        // hidden and phone keeps the full number from the lookup.
        if ("Y".equals(isOpenCode) && tvPhone.getVisibility() == View.VISIBLE){
            phone = tvPhone.getText().toString().trim();
        }
        if (v.getId() == tvLogin.getId()) {
            // On a valid form the mask is shown here and hidden again in loginSuccess or
            // loginFail.
            if (checkData()) {
                showMask(null, getString(R.string.dialog_logining));
                LoginUtil.loginValidCode(account, pwd, code, phone);
            }
        } else if (v.getId() == tvCancel.getId()) {
            finish();
        } else if (v.getId() == tvQuestion.getId()) {
            toActivity(HYWForgetPwdActivity.class, 0);
        } else if (v.getId() == R.id.text_login_user_register) {
            Intent intent = new Intent();
            intent.setAction(LoginUtil.ACTION_REGISTER_FISRT);
            startActivity(intent);
        } else if (v.getId() == R.id.btn_forgetpwd_send) {
            // The send branch needs a phone; with none it toasts and neither starts the timer nor
            // sends a request.
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(this, getString(R.string.input_correct_account), Toast.LENGTH_SHORT).show();
                return;
            }
            // The timer starts before the request so the button locks at once; the 2001 reply
            // handlers cancel it and re-enable the button when sending fails.
            startTimer();
            VPClient.sendRequest(2001, new Object[]{"telNo", phone});
        }
    }

    /**
     * Validates account, then password, then code and phone (the last two only when isOpenCode is
     * "Y"). It toasts the first failure and returns false, and refreshes account, pwd and code
     * from the fields on the way. An empty validateCode, before any send or after the timer ends,
     * makes every non-empty code fail the equality check.
     */
    private boolean checkData() {
        if (etAccount != null) {
            account = etAccount.getText().toString().trim();
            if (TextUtils.isEmpty(account)) {
                Toast.makeText(this, getString(com.dorlaria.R.string.input_account), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (etPwd != null) {
            pwd = etPwd.getText().toString().trim();
            if (TextUtils.isEmpty(pwd)) {
                Toast.makeText(this, getString(com.dorlaria.R.string.input_pwd), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        if (isOpenCode.equals("Y")) {
            if (etCode != null) {
                code = etCode.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(this, getString(R.string.input_code), Toast.LENGTH_SHORT).show();
                    return false;
                }else if(!code.equals(validateCode)){
                    Toast.makeText(this, "请正确输入验证码", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            // phone is not re-read here; it comes from onClick, the focus listener or the user
            // lookup.
            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(this, getString(R.string.input_correct_account), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Is true between an account probe and its reply, and sends that reply down the row-toggling
     * path in loginSuccess and loginFail.
     */
    boolean isFirstTimeLoadValidCode = false;

    /**
     * Handles both the probe reply and a real login reply. For a probe that LoginUtil.loginSuccess
     * judges failed, errMsg decides whether the code rows show or hide; a successful probe leaves
     * the rows as they are. For a real login, success saves the encrypted password and opens
     * MainActivity, and failure toasts errMsg or the generic failure text.
     */
    public void loginSuccess(HashMap<String, Object> params) {
        if (isFirstTimeLoadValidCode) {
            if (!LoginUtil.loginSuccess(params)) {
                if(params != null && params.size() > 0) {
                    // String.valueOf turns a missing errMsg into the non-empty text "null". That
                    // still reaches setValiLayoutVisible, which hides the rows because the marker
                    // text is absent.
                    String errMsg = String.valueOf(params.get("errMsg"));
                    if (!TextUtils.isEmpty(errMsg)) {
                        setValiLayoutVisible(errMsg);
                    }else{
                        setValiLayoutGone();
                    }
                }else{
                    setValiLayoutGone();
                }
            }

            isFirstTimeLoadValidCode = false;
        } else {
            hideMask();
            if (LoginUtil.loginSuccess(params)) {
                try {
                    // The password is stored encrypted only after a successful real login; an
                    // encryption error is printed and login still proceeds.
                    SharedPreferencesUtils.setString("userPwd", EncryptUtils.getInstance().encrypt(pwd));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                setResult(RESULT_OK);
                toMainActivity();
            } else {
                if(params != null && params.size() > 0) {
                    // Unlike the probe branch, a missing errMsg stays null here and falls back to
                    // the generic failure text.
                    String msg = params.get("errMsg") == null ? null : String.valueOf(params.get("errMsg"));
                    if (!TextUtils.isEmpty(msg)) {
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void loginFail(RequestErrorEvent event) {
        if (isFirstTimeLoadValidCode) {
            // For a probe, only an event whose what is 500 hides the code rows; any other error
            // leaves them as they are.
            if(event.what == 500){
                setValiLayoutGone();
            }
            isFirstTimeLoadValidCode = false;
        } else {
            hideMask();
            // A no-connection error replaces the message with the no-network text. A null event or
            // a blank message falls back to the generic failure text.
            if (event != null && event.exception instanceof NoConnectionError) {
                // 无网络
                event.errMsg = getString(R.string.request_nonetwork);
            }
            if (event == null) {
                event = new RequestErrorEvent();
                event.errMsg = getString(R.string.login_fail);
            }
            if (event.errMsg == null || event.errMsg.trim().length() == 0)
                event.errMsg = getString(R.string.login_fail);
            Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    private void setValiLayoutVisible(String s){
        if (!TextUtils.isEmpty(s)){
            // The rows show only when the message contains the code-expired marker text; any other
            // message hides them. Showing them turns isOpenCode on and looks up the account's user
            // record, whose reply goes to listener.
            if(s.indexOf("验证码已过期") == -1){
                setValiLayoutGone();
            }else{
                rlPhone.setVisibility(View.VISIBLE);
                rlValidate.setVisibility(View.VISIBLE);
                isOpenCode = "Y";
                account = etAccount.getText().toString().trim();
                ContactRequestUtil.getUserByAccount(this, account, listener);
            }
        }else{
            setValiLayoutGone();
        }
    }

    /**
     * Resets the whole code step, so a later checkData skips the code and phone checks.
     */
    private void setValiLayoutGone(){
        rlPhone.setVisibility(View.GONE);
        rlValidate.setVisibility(View.GONE);
        isOpenCode = "N";
        etCode.setText("");
        tvPhone.setText("");
        phone = "";
        tvShowPhoneNum.setText("");
    }

    /**
     * Takes the phone from the first user record with a non-empty telNo. With no such record, a
     * missing users key, or a failed lookup, the phone field is shown empty for manual entry.
     */
    ContactRequestUtil.RequestListener listener = new ContactRequestUtil.RequestListener() {
        @Override
        public void onSuccess(Map result) {
            if (result != null && result.containsKey("users")) {
                List<MpUsers> list = (List<MpUsers>) result.get("users");
                boolean isHasPhone = false;
                for (MpUsers mpUsers : list) {
                    if (mpUsers != null && !TextUtils.isEmpty(mpUsers.telNo)){
                        phone = mpUsers.telNo;
                        // Masks characters 3 to 6, so 13812345678 becomes 138****5678; numbers
                        // shorter than 7 are shown as they are. Only the display is masked, and
                        // phone keeps the full number.
                        String shownPhone = phone.length() >= 7 ? phone.substring(0, 3) + "****"
                                + phone.substring(7, phone.length()) : phone;
                        tvPhone.setText(shownPhone);
                        tvPhone.setVisibility(View.GONE);
                        tvShowPhoneNum.setVisibility(View.VISIBLE);
                        tvShowPhoneNum.setText(shownPhone);
                        isHasPhone = true;
                        break;
                    }
                }
                if (!isHasPhone){
                    tvPhone.setText("");
                    tvPhone.setVisibility(View.VISIBLE);
                    tvShowPhoneNum.setVisibility(View.GONE);
                }
            } else {
                tvPhone.setText("");
                tvPhone.setVisibility(View.VISIBLE);
                tvShowPhoneNum.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFail(String errMsg) {
            Log.i("TAG", "onFail: ");
            tvPhone.setText("");
            tvPhone.setVisibility(View.VISIBLE);
            tvShowPhoneNum.setVisibility(View.GONE);
        }
    };

    private void toMainActivity() {
        // Passes isUnlockGesture and isCheckUpdate through, then finishes so that back does not
        // return to login.
        toActivity(MainActivity.class, 0, "isLoginEnter", true, "isUnlockGesture", isUnlockGesture, "isCheckUpdate", isCheckUpdate);
        finish();
    }

    @Override
    public void onLogoutEvent(LogoutEvent event) {

    }

    @Override
    protected void onDestroy() {
        hideMask();
        // Cancelling the timer stops onTick from updating the button after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void registerRequestHandler() {
        // Maps request ids to handler method names given as strings, so renaming any of these
        // handlers means updating this map too.
        requestCompleteListener.put(2, "loginSuccess");
        requestErrorListener.put(2, "loginFail");
        requestCompleteListener.put(2001, "sendValidateCodeToMobileSuccess");
        requestErrorListener.put(2001, "sendValidateCodeToMobileFail");
        requestCompleteListener.put(2003, "sendIsOpenSmsCodeSuccess");
        requestErrorListener.put(2003, "sendIsOpenSmsCodeFail");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getCurrentFocus() == null) {
            return super.dispatchTouchEvent(ev);
        }
        View v = getCurrentFocus();
        // The touch is dispatched first and focus is read again afterwards, since the touch may
        // have moved focus.
        boolean touched = super.dispatchTouchEvent(ev);
        if (v != null && v instanceof EditText) {
            int[] location = new int[2];
            v = getCurrentFocus();
            v.getLocationOnScreen(location);
            float x = ev.getRawX() + v.getLeft() - location[0];
            float y = ev.getRawY() + v.getTop() - location[1];
            // On finger-up outside the focused field's bounds the keyboard is hidden; touches
            // inside the field keep it.
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y > v.getBottom())) {
                hideInputMethod();
            }
        }
        return touched;
    }

    @Override
    public boolean handlePushMsg(List<MpMsgHis> pushMsgList) {
        return false;
    }

    private void hideInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
    }

    public void checkUpdate() {
        if (isCheckUpdate) {
            // A stored true under VERSION plus the current version code skips the update check for
            // this version.
            if (SharedPreferencesUtils.getBoolean("VERSION" + DeviceUtils.getVersionCode(), false)) {
                isCheckUpdate = true;
                return;
            }

            AppUpgradeManager.getInstance().checkUpdateAppForPgy(this, "YOUR_PGY_APP_KEY", new AppUpgradeManager.CheckUpdateListener() {
                @Override
                public void onCheckUpdateSuccess(JSONObject response) {
                    isCheckUpdate = true;
                    AppUpgradeManager.getInstance().toParseUpgradeResult(LoginActivity.this, response, false, true);
                }

                @Override
                public void onCheckUpdateFail(String errCode, Exception exception) {
                }
            });
        }
    }

    public void sendIsOpenSmsCodeSuccess(HashMap<String, Object> params){

    }

    public void sendIsOpenSmsCodeFail(RequestErrorEvent event){

    }

    /**
     * An errCode of "S" with a validateCode stores that code for checkData. "S" without a code, or
     * no params at all, counts as failure and resets the button, and "E" toasts errMsg. Any other
     * errCode leaves the timer running.
     */
    public void sendValidateCodeToMobileSuccess(HashMap<String, Object> params) {
        hideMask();
        if (params != null && params.size() > 0) {
            String errCode = String.valueOf(params.get("errCode"));
            if (!TextUtils.isEmpty(errCode) && "S".equalsIgnoreCase(errCode)) {
                validateCode = params.containsKey("validateCode") ? (String) params.get("validateCode") : "";
                if (StringUtils.isNullOrEmpty(validateCode)) {
                    Toast.makeText(this, getString(R.string.forgetpwd_validatecode_error), Toast.LENGTH_SHORT).show();
                    if (timer != null) {
                        timer.cancel();
                        btnSend.setEnabled(true);
                        btnSend.setClickable(true);
                        btnSend.setPressed(false);
                        btnSend.setText(getString(R.string.get_validate_code));
                    }
                }
            }else if(!TextUtils.isEmpty(errCode) && "E".equalsIgnoreCase(errCode)){
                String errMsg = (String) params.get("errMsg");
                Toast.makeText(this, TextUtils.isEmpty(errMsg) ? getString(R.string.request_error) : errMsg, Toast.LENGTH_SHORT).show();
                if (timer != null) {
                    timer.cancel();
                    btnSend.setEnabled(true);
                    btnSend.setClickable(true);
                    btnSend.setPressed(false);
                    btnSend.setText(getString(R.string.get_validate_code));
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.request_error), Toast.LENGTH_SHORT).show();
            if (timer != null) {
                timer.cancel();
                btnSend.setEnabled(true);
                btnSend.setClickable(true);
                btnSend.setPressed(false);
                btnSend.setText(getString(R.string.get_validate_code));
            }
        }
    }

    public void sendValidateCodeToMobileFail(RequestErrorEvent event) {
        hideMask();
        if (event != null && event.exception != null && event.exception instanceof NoConnectionError) {
            // The no-network text comes from the application context; an empty message falls back
            // to the code-error text.
            event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
        }

        if (TextUtils.isEmpty(event.errMsg)) {
            event.errMsg = getString(R.string.forgetpwd_validatecode_error);
        }
        Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
        if (timer != null) {
            timer.cancel();
            btnSend.setEnabled(true);
            btnSend.setClickable(true);
            btnSend.setPressed(false);
            btnSend.setText(getString(R.string.get_validate_code));
        }
    }

    protected CountDownTimer timer;

    protected void startTimer() {
        if (timer == null) {
            // Counts down 120 seconds in one-second ticks, each showing whole seconds left; 90500
            // ms remaining shows 90.
            timer = new CountDownTimer(120000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    btnSend.setEnabled(false);
                    btnSend.setClickable(false);
                    btnSend.setPressed(true);
                    btnSend.setText(getString(R.string.get_validate_code_again, millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // Clearing validateCode on expiry makes any code typed afterwards fail
                    // checkData until a new one is sent.
                    validateCode = "";
                    btnSend.setEnabled(true);
                    btnSend.setClickable(true);
                    btnSend.setPressed(false);
                    btnSend.setText(getString(R.string.get_validate_code));
                }
            };

            // The same timer object is reused; after a cancel or finish, start begins a fresh
            // 120-second count.
            timer.start();
        } else {
            timer.start();
        }
    }
}
