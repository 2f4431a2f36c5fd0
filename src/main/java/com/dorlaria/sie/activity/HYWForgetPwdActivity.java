/*
 * Both buttons share one click handler: the phone field is checked first, then the get-code button
 * sends numbered request 2001, while any other click submits the reset. The answer to 2001 comes
 * back by method name through the handlers registered in registerRequestHandler, which store
 * validateCode. Submit compares the typed code with that value before anything goes to the
 * backend. The reset itself is a direct JSON POST through RequestUtils, with a mask shown from the
 * send until either listener runs.
 */
package com.dorlaria.sie.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.request.RequestUtils;
import com.dorlaria.request.UrlConstants;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forgotten password: the account's phone gets a code (request 2001), and the code with a new password
 * resets the password on the backend. Ends with RESULT_OK, back on the login screen (LoginActivity is opened when the
 * caller waits for the result: LoginUserActivity closes on it).
 */
public class HYWForgetPwdActivity extends BaseActivity implements View.OnClickListener {
    private EditText etAccount;
    private EditText etPhone;
    private EditText etCode;
    private EditText etPwd;
    /**
     * Set only by sendValidateCodeSuccess; until then it stays empty, no non-empty typed code
     * equals it, so every submit is refused at the code check.
     */
    String validateCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        etAccount = (EditText) findViewById(R.id.et_forgetpwd_account);
        etPhone = (EditText) findViewById(R.id.et_forgetpwd_phone);
        etCode = (EditText) findViewById(R.id.et_forgetpwd_code);
        etPwd = (EditText) findViewById(R.id.et_forgetpwd_pwd);
        findViewById(R.id.btn_forgetpwd_get_code).setOnClickListener(this);
        findViewById(R.id.btn_forgetpwd_submit).setOnClickListener(this);
        // Pre-fills the account when the caller passed one; the field stays editable and is sent
        // as userCode without a check of its own.
        if (getIntent().hasExtra("account")) {
            etAccount.setText(getIntent().getStringExtra("account"));
        }
    }

    @Override
    protected void createCenterTitle() {
        createCenterTitle(getString(R.string.forgetpwd_title));
    }

    @Override
    public void onClick(View v) {
        // Read before the buttons are told apart, so an empty phone blocks both getting a code and
        // submitting.
        String phone = etPhone.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            toast(getString(R.string.input_correct_account));
            return;
        }
        if (v.getId() == R.id.btn_forgetpwd_get_code) {
            // The reply arrives later through sendValidateCodeSuccess or sendValidateCodeFail; the
            // number 2001 here must match the keys in registerRequestHandler.
            VPClient.sendRequest(2001, "telNo", phone);
            return;
        }
        String code = etCode.getText().toString().trim();
        String pwd = etPwd.getText().toString().trim();
        // The typed code must equal the one the backend returned for 2001, so a mistyped code is
        // refused here, with no call to the backend.
        if (TextUtils.isEmpty(code) || !code.equals(validateCode)) {
            toast(getString(R.string.register_val_code_is_not_right));
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            toast(getString(com.dorlaria.R.string.input_pwd));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("userCode", etAccount.getText().toString().trim());
            body.put("telNo", phone);
            body.put("smsCode", code);
            body.put("password", pwd);
        } catch (JSONException e) {
            // When the body can't be built, nothing is sent and no mask is shown.
            return;
        }
        showMask(null, getString(R.string.forgetpwd_resetting));
        RequestUtils.rest(UrlConstants.MP_HOST + "com.dorlaria.login.svr.resetPassword.biz.ext", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        hideMask();
                        // Success is an errCode of "S" in any letter case; any other reply shows
                        // the server's errMsg, or the generic error text when errMsg is absent.
                        if ("S".equalsIgnoreCase(response.optString("errCode"))) {
                            toast(getString(R.string.forgetpwd_success));
                            setResult(RESULT_OK);
                            // getCallingActivity is non-null only when this screen was started for
                            // a result.
                            if (getCallingActivity() != null) {
                                // LoginUserActivity waits for the result and closes on it: the login screen follows.
                                toActivity(LoginActivity.class, 0);
                            }
                            finish();
                        } else {
                            toast(response.optString("errMsg", getString(R.string.request_error)));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures end here; the mask is hidden in both listeners,
                        // so it is removed whichever way the request ends.
                        hideMask();
                        toast(getString(R.string.request_error));
                    }
                });
    }

    public void sendValidateCodeSuccess(HashMap<String, Object> params) {
        // String.valueOf turns whatever the map holds under validateCode into the text that submit
        // compares against; a later answer to 2001 replaces it.
        validateCode = String.valueOf(params.get("validateCode"));
        toast(getString(R.string.forgetpwd_code_sent));
    }

    public void sendValidateCodeFail(RequestErrorEvent event) {
        // The backend's refusal message is shown when present; an error without errMsg, such as a
        // network failure, falls back to the generic text.
        toast(TextUtils.isEmpty(event.errMsg) ? getString(R.string.forgetpwd_validatecode_error) : event.errMsg);
    }

    @Override
    protected void registerRequestHandler() {
        // The handlers are named as strings, so renaming sendValidateCodeSuccess or
        // sendValidateCodeFail means changing these names too.
        requestCompleteListener.put(2001, "sendValidateCodeSuccess");
        requestErrorListener.put(2001, "sendValidateCodeFail");
    }
}
