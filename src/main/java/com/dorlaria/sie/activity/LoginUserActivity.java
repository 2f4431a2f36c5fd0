/*
 * Drives a returning-user login screen: it shows the account and avatar saved from the last login,
 * collects a password, and can switch into a mode that also asks for an SMS code. Results for
 * request ids 2, 2001 and 2003 reach the handler methods named in registerRequestHandler. The
 * string isOpenCode ("Y"/"N") records whether the phone and code rows are active; checkData and
 * onClick read it. A success for request 2 saves the encrypted password and opens MainActivity. A
 * verification-expired error message reveals the SMS rows and fetches the user's phone number.
 */
package com.dorlaria.sie.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.LogUtils;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LoginUserActivity extends BaseActivity implements View.OnClickListener {

    private EditText etUserName, etPwd;
    private TextView tvLogin, tvMore, tvQuestion, tvName, tvShowPhoneNum;
    private ImageView imgAvatar;

    /**
     * Request codes used with toActivity; onActivityResult closes this screen when either child
     * returns RESULT_OK.
     */
    private int REQUEST_CODE_LOGIN = 1;
    private int REQUEST_CODE_CHANGE_PWD = 2;
    private String account, pwd;
    private boolean isUnlockGesture = false;
    /**
     * Defaults to true and is changed only when the launching intent carries the extra; it is also
     * forwarded to MainActivity.
     */
    private boolean isCheckUpdate = true;
    private String accountTem = "";
    protected RelativeLayout rlPhone;
    protected RelativeLayout rlValidate;

    protected String phone;
    protected EditText tvPhone;
    protected TextView btnSend;
    /**
     * Code returned by the send-code response, which checkData compares with what the user typed;
     * onFinish of the timer clears it, so a code stops matching after 120 seconds.
     */
    protected String validateCode = "";
    protected CountDownTimer timer;
    protected String isOpenCode = "N";
    private String code;
    protected EditText etCode;
    View bottomView;

    /**
     * While true, the next login result or error is handled as the answer to the call made in
     * intVailLayout rather than to a user login; both handlers clear it.
     */
    boolean isFirstTimeLoadValidCode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initIntent must run before checkUpdate reads isCheckUpdate, and initUI
        // loads account before initNewUi and intVailLayout use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_user);
        initIntent();
        initUI();
        initAccountInfo();
        initNewUi();
        checkUpdate();
        VPClient.sendRequest(2003, new Object[]{"", ""});
        intVailLayout();
    }

    /**
     * Sends a login call with only the account, so that an error message can reveal the SMS rows
     * before the user types anything. It is skipped when no account was saved.
     */
    private void intVailLayout() {

        if (!TextUtils.isEmpty(account)) {
            isFirstTimeLoadValidCode = true;
            LoginUtil.loginValidCode(account, null, null, null);
        }
    }

    protected void initAccountInfo() {
    }

    public void initNewUi() {
        etUserName = (EditText) findViewById(R.id.et_login_account);
        if (etUserName != null) {
            etUserName.setEnabled(false);
            etUserName.setText(account);
        }
        computeBottomView();
    }

    /**
     * Sizes the bottom spacer to 24% of the screen height, e.g. 0.24 × 1920 = 460 pixels after int
     * truncation; the view's existing layout params object is changed in place.
     */
    private void computeBottomView(){
        bottomView = findViewById(R.id.view_bottom);
        if (bottomView != null){
            Resources rs = getResources();
            final int height = rs.getDisplayMetrics().heightPixels;
            ViewGroup.LayoutParams params = bottomView.getLayoutParams();
            params.height = (int)(0.24d * height);
        }
    }

    private void initIntent() {
        // Without the extra, isUnlockGesture is false, and it is passed on to MainActivity after
        // login.
        isUnlockGesture = getIntent().getBooleanExtra("isUnlockGesture", false);
        if (getIntent().hasExtra("isCheckUpdate")) {
            isCheckUpdate = getIntent().getBooleanExtra("isCheckUpdate", true);
        }
    }

    private void initUI() {
        rlPhone = (RelativeLayout) findViewById(R.id.rl_phone);
        rlValidate = (RelativeLayout) findViewById(R.id.rl_validate);

        tvPhone = (EditText) findViewById(R.id.et_phone_num);
        etCode = (EditText) findViewById(R.id.edit_forgetpwd_validate_code);
        btnSend = (TextView) findViewById(R.id.btn_forgetpwd_send);
        btnSend.setOnClickListener(this);

        imgAvatar = (ImageView) findViewById(R.id.img_login_user_avatar);
        etPwd = (EditText) findViewById(R.id.et_login_pwd);
        tvName = (TextView) findViewById(R.id.text_login_user_name);
        tvLogin = (TextView) findViewById(R.id.btn_login_user_login);
        tvMore = (TextView) findViewById(R.id.text_login_user_more);
        tvQuestion = (TextView) findViewById(R.id.text_login_user_question);
        tvShowPhoneNum = (TextView) findViewById(R.id.tv_show_phone_num);

        tvLogin.setOnClickListener(this);
        tvQuestion.setOnClickListener(this);
        tvMore.setOnClickListener(this);

        // The account comes only from preferences; the disabled field set in initNewUi means the
        // user cannot type a different one here.
        account = SharedPreferencesUtils.getString("LAST_USER_ACCOUNT", "");
        if (tvName != null) {
            tvName.setText(account);
        }
        ImageLoaderUtils.loadAvatar(this, imgAvatar, SharedPreferencesUtils.getString("LAST_USER_AVATAR", ""));

        // Both SMS rows start hidden; setValiLayoutVisible is the only place that shows them.
        rlPhone.setVisibility(View.GONE);
        rlValidate.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // In code mode a hand-typed number is read here before the switch, so both the send and
        // login branches see it. When the number came from the user lookup, tvPhone is hidden and
        // phone keeps the full unmasked value.
        if ("Y".equals(isOpenCode)) {
            if (tvPhone.getVisibility() == View.VISIBLE) {
                phone = tvPhone.getText().toString().trim();
            }

        }
        switch (v.getId()) {

            case R.id.text_login_user_more:
                onMoreClick();
                break;
            case R.id.btn_login_user_login:
                // The mask opened here is closed by loginSuccess or loginFail.
                if (checkData()) {
                    showMask(null, getString(R.string.dialog_logining));
                    LoginUtil.loginValidCode(account, pwd, code, phone);
                }
                break;
            case R.id.text_login_user_question:
                toActivity(HYWForgetPwdActivity.class, REQUEST_CODE_CHANGE_PWD, "account", account);
                break;
            case R.id.btn_forgetpwd_send:
                LogUtils.i("send");
                // The timer starts only after the number passes the mobile check, so an invalid
                // number leaves the send button enabled.
                if (!StringUtils.isMobile(phone)) {
                    Toast.makeText(this, getString(R.string.contact_admin), Toast.LENGTH_SHORT).show();
                    return;
                }

                startTimer();

                Log.e("cxy", account);
                VPClient.sendRequest(2001, new Object[]{"telNo", phone});
                break;
        }
    }

    protected void onMoreClick() {
        toActivity(LoginActivity.class, REQUEST_CODE_LOGIN, "isHasCancel", true, "isUnlockGesture", false);
    }

    /**
     * Needs a non-empty password. In code mode it also needs a typed code equal to validateCode
     * and a non-empty phone. Each failure shows a toast and returns false, so no request is sent.
     */
    private boolean checkData() {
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
                }

                if (!code.equals(validateCode)) {
                    Toast.makeText(this, "请正确输入验证码", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            if (TextUtils.isEmpty(phone)) {
                Toast.makeText(this, getString(R.string.contact_admin), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    public void loginSuccess(HashMap<String, Object> data) {
        // For that early call, a success is ignored. A non-empty error message may show the SMS
        // rows. A missing errMsg becomes the text "null" through String.valueOf, which does not
        // match the expired marker and so hides the rows.
        if (isFirstTimeLoadValidCode) {
            if (!LoginUtil.loginSuccess(data)) {
                if (data != null && data.size() > 0) {
                    String errMsg = String.valueOf(data.get("errMsg"));
                    if (!TextUtils.isEmpty(errMsg)) {
                        setValiLayoutVisible(errMsg);
                    } else {
                        setValiLayoutGone();
                    }
                } else {
                    setValiLayoutGone();
                }
            }
            isFirstTimeLoadValidCode = false;
            return;
        }

        hideMask();
        // pwd was set by checkData before the request, so the encrypted copy is the password just
        // submitted; an encryption failure is only logged and login still continues.
        if (LoginUtil.loginSuccess(data)) {
            try {
                SharedPreferencesUtils.setString("userPwd", EncryptUtils.getInstance().encrypt(pwd));
            } catch (Exception e) {
                e.printStackTrace();
            }

            toMainActivity();
        } else {
            if (data != null && data.size() > 0) {
                // Unlike the early-call branch, a null errMsg maps to an empty string here, so the
                // generic failure toast is shown instead.
                String errMsg = data.get("errMsg") == null ? "" : String.valueOf(data.get("errMsg"));
                if (!TextUtils.isEmpty(errMsg)) {
                    Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
                    setValiLayoutVisible(errMsg);
                } else {
                    Toast.makeText(this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void loginFail(RequestErrorEvent event) {
        // During the early call, only an error with what == 500 resets the SMS rows; other errors
        // leave the layout as it is.
        if (isFirstTimeLoadValidCode) {

            if (event.what == 500) {
                setValiLayoutGone();
            }
            isFirstTimeLoadValidCode = false;

            return;
        }

        hideMask();
        // A connection failure replaces the server message with the no-network text; any empty
        // message falls back to the generic failure text.
        if (event != null && event.exception instanceof NoConnectionError) {
            event.errMsg = getString(R.string.request_nonetwork);
        }

        if (event == null) {
            event = new RequestErrorEvent();
            event.errMsg = getString(R.string.login_fail);
        } else if (event.errMsg == null || event.errMsg.trim().length() == 0) {
            event.errMsg = getString(R.string.login_fail);
        }
        Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
        setValiLayoutVisible(event.errMsg);
    }

    private void setValiLayoutVisible(String errMsg) {
        // Code mode is turned on only when the message contains the expired-code marker; any other
        // message turns it off through setValiLayoutGone.
        if (!TextUtils.isEmpty(errMsg) && errMsg.indexOf("验证码已过期") != -1) {
            rlPhone.setVisibility(View.VISIBLE);
            rlValidate.setVisibility(View.VISIBLE);
            isOpenCode = "Y";

            // The result arrives in listener, which fills the phone either as a masked display or
            // as an empty field for manual entry.
            ContactRequestUtil.getUserByAccount(this, account, listener);
        } else {
            setValiLayoutGone();
        }
    }

    /**
     * Clears every input tied to code mode, so a stale phone or code cannot pass checkData after
     * the rows are hidden again.
     */
    private void setValiLayoutGone() {
        rlPhone.setVisibility(View.GONE);
        rlValidate.setVisibility(View.GONE);
        isOpenCode = "N";
        etCode.setText("");
        tvPhone.setText("");
        phone = "";
        tvShowPhoneNum.setText("");
    }

    private void toMainActivity() {
        toActivity(MainActivity.class, 0, "isLoginEnter", true, "isUnlockGesture", isUnlockGesture, "isCheckUpdate", isCheckUpdate);
        // Finishing removes this screen, so going back from MainActivity does not return to login.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick from updating btnSend after the activity is destroyed.
        if (null != timer) {
            timer.cancel();
        }
        hideMask();
        super.onDestroy();
    }

    @Override
    protected void registerRequestHandler() {
        requestCompleteListener.put(2, "loginSuccess");
        requestErrorListener.put(2, "loginFail");

        requestCompleteListener.put(2001, "sendValidateCodeToMobileSuccess");
        requestErrorListener.put(2001, "sendValidateCodeToMobileFail");

        requestCompleteListener.put(2003, "sendIsOpenSmsCodeSuccess");
        requestErrorListener.put(2003, "sendIsOpenSmsCodeFail");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == REQUEST_CODE_CHANGE_PWD && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * 点击输入框外部时隐藏软键盘
     *
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before the event is dispatched; the check runs only if an EditText had
        // focus at that time.
        View v = getCurrentFocus();
        boolean isHandle = super.dispatchTouchEvent(ev);
        if (v != null && v instanceof EditText) {
            View w = getCurrentFocus();
            int[] location = new int[2];
            w.getLocationOnScreen(location);
            // Maps the raw touch into the focused view's parent coordinates. Example: view on
            // screen at x=100 with left=20 and rawX=90 gives x=10, which is left of 20, so the
            // touch is outside and the keyboard is hidden on ACTION_UP.
            float x = ev.getRawX() + w.getLeft() - location[0];
            float y = ev.getRawY() + w.getTop() - location[1];
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(this.getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return isHandle;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Puts back the id 2 handlers that onStop removed, together with the others.
        registerRequestHandler();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the login handlers are dropped while the screen is stopped; the send-code handlers
        // stay registered.
        requestCompleteListener.remove(2);
        requestErrorListener.remove(2);
    }

    /**
     * 检测更新
     */
    public void checkUpdate() {
        if (isCheckUpdate) {
            // The check is skipped when a preference named after the version code is true, e.g.
            // version code 15 gives key "VERSION15".
            String check = "VERSION" + DeviceUtils.getVersionCode();
            boolean isCheck = SharedPreferencesUtils.getBoolean(check, false);
            if(!isCheck){
                AppUpgradeManager.getInstance().checkUpdateAppForPgy(this, "YOUR_PGY_APP_KEY", new AppUpgradeManager.CheckUpdateListener() {
                    @Override
                    public void onCheckUpdateSuccess(JSONObject data) {
                        // Parsing of the result is left to AppUpgradeManager.
                        AppUpgradeManager.getInstance().toParseUpgradeResult(LoginUserActivity.this, data, false, true);
                    }

                    @Override
                    public void onCheckUpdateFail(String errCode, Exception ex) {

                    }
                });
            }

        }
    }

    public void sendValidateCodeToMobileSuccess(HashMap<String, Object> data) {
        this.hideMask();
        if (data != null && data.size() > 0) {
            String errCode = String.valueOf(data.get("errCode"));
            // On "S" the received code is stored for checkData. On "E" the server message is
            // shown. Any other errCode, including a missing one that String.valueOf turns into
            // "null", changes nothing.
            if (!TextUtils.isEmpty(errCode) && "S".equalsIgnoreCase(errCode)) {
                validateCode = data.containsKey("validateCode") ? (String) data.get("validateCode") : "";
                // An empty code leaves nothing to compare against, so the countdown is stopped and
                // the button restored to allow another request.
                if (StringUtils.isNullOrEmpty(validateCode)) {
                    Toast.makeText(this, getString(R.string.forgetpwd_validatecode_error), Toast.LENGTH_SHORT).show();
                    if (null != timer) {
                        timer.cancel();
                        btnSend.setEnabled(true);
                        btnSend.setClickable(true);
                        btnSend.setPressed(false);
                        btnSend.setText(getString(R.string.get_validate_code));
                    }
                    return;
                }
            } else if (!TextUtils.isEmpty(errCode) && "E".equalsIgnoreCase(errCode)) {
                String errMsg = (String) data.get("errMsg");
                Toast.makeText(this, TextUtils.isEmpty(errMsg) ? getString(R.string.request_error) : errMsg, Toast.LENGTH_SHORT).show();
                if (null != timer) {
                    timer.cancel();
                    btnSend.setEnabled(true);
                    btnSend.setClickable(true);
                    btnSend.setPressed(false);
                    btnSend.setText(getString(R.string.get_validate_code));
                }
                return;
            }
        } else {
            // An empty or null response is treated as a failure; the countdown is stopped so the
            // user can ask again.
            Toast.makeText(this, getString(R.string.request_error), Toast.LENGTH_SHORT).show();
            if (null != timer) {
                timer.cancel();
                btnSend.setEnabled(true);
                btnSend.setClickable(true);
                btnSend.setPressed(false);
                btnSend.setText(getString(R.string.get_validate_code));
            }
            return;
        }
    }

    public void sendValidateCodeToMobileFail(RequestErrorEvent event) {
        this.hideMask();
        // The no-network text is read through the application context from VPClient rather than
        // this activity.
        if (event != null && event.exception != null && (event.exception instanceof NoConnectionError)) {
            event.errMsg = VPClient.getInstance().getApplicationContext().getString(R.string.request_nonetwork);
        }
        if (TextUtils.isEmpty(event.errMsg)) {
            event.errMsg = getString(R.string.forgetpwd_validatecode_error);
        }
        Toast.makeText(this, event.errMsg, Toast.LENGTH_SHORT).show();
        // Restores the send button the same way onFinish does, but without clearing validateCode.
        if (null != timer) {
            timer.cancel();
            btnSend.setEnabled(true);
            btnSend.setClickable(true);
            btnSend.setPressed(false);
            btnSend.setText(getString(R.string.get_validate_code));
        }
    }

    /**
     * Counts down 120 seconds in 1-second ticks. The label shows the whole seconds left, e.g.
     * 119600 ms left gives 119. Later calls restart the same timer from 120 seconds.
     */
    protected void startTimer() {

        if (timer == null) {
            timer = new CountDownTimer(120 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    btnSend.setEnabled(false);
                    btnSend.setClickable(false);
                    btnSend.setPressed(true);
                    btnSend.setText(getString(R.string.get_validate_code_again, millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // Clearing the code here ends its use: checkData then rejects any non-empty
                    // typed code.
                    validateCode = "";
                    btnSend.setEnabled(true);
                    btnSend.setClickable(true);
                    btnSend.setPressed(false);
                    btnSend.setText(getString(R.string.get_validate_code));
                }
            }.start();
        } else {
            timer.start();
        }
    }

    @Override
    public void onLogoutEvent(LogoutEvent event) {

    }

    public void sendIsOpenSmsCodeSuccess(HashMap<String, Object> data) {

    }

    @Override
    public boolean handlePushMsg(List<MpMsgHis> msgs) {
        return false;
    }

    public void sendIsOpenSmsCodeFail(RequestErrorEvent event) {

    }

    /**
     * Receives the user lookup started in setValiLayoutVisible. It takes telNo from the first user
     * that has a non-empty one.
     */
    ContactRequestUtil.RequestListener listener = new ContactRequestUtil.RequestListener() {
        @Override
        public void onSuccess(Map response) {
            if (response != null && response.containsKey("users")) {
                List<MpUsers> users = (List<MpUsers>) response.get("users");
                boolean isHasPhoneNum = false;
                for (MpUsers u : users) {
                    if (null != u) {
                        if (!TextUtils.isEmpty(u.telNo)) {
                            phone = u.telNo;
                            // Masks the middle digits when there are at least 7 characters. For
                            // example, 13812345678 becomes 138****5678, while a 7-character number
                            // keeps only its first three characters plus the mask. Shorter values
                            // are shown unchanged.
                            String shownPhone = phone.length() >= 7 ? phone.substring(0, 3) + "****" + phone.substring(7, phone.length()) : phone;
                            tvPhone.setText(shownPhone);
                            tvPhone.setVisibility(View.GONE);
                            tvShowPhoneNum.setVisibility(View.VISIBLE);
                            tvShowPhoneNum.setText(shownPhone);
                            isHasPhoneNum = true;
                            break;
                        }
                    }

                }

                // With no stored number the editable field is shown, and onClick reads the number
                // typed there.
                if (!isHasPhoneNum) {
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
        public void onFail(String msg) {
            // A failed lookup falls back to manual entry of the phone number.
            tvPhone.setText("");
            tvPhone.setVisibility(View.VISIBLE);
            tvShowPhoneNum.setVisibility(View.GONE);
        }
    };

}
