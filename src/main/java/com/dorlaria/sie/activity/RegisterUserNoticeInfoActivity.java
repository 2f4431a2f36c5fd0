/*
 * Loads a stored registration by the numeric id in the "registerId" extra and fills four text
 * views with its organisation name, registrant name, password and email. Once a MpUserRegister has
 * loaded, the button forwards it under "register" to the screen bound to
 * LoginUtil.ACTION_REGISTER_NOTICE_CHOICE_INFO. Until then, taps are ignored.
 */
package com.dorlaria.sie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.sie.bean.MpUserRegister;
import com.dorlaria.sie.utils.LoginUtil;
import com.dorlaria.sie.utils.RegisterApiUtil;

import java.util.HashMap;

public class RegisterUserNoticeInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvCorName, tvNickName, tvPassWord, tvEmail;
    private Button sureBtn;
    private String registerId;
    /**
     * Set only by a successful lookup. It stays null on failure, or when the response map has no
     * "register" entry.
     */
    private MpUserRegister register;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register_user_info);

        headerToolbar.setBackgroundColor(getResources().getColor(R.color.register_title_color));
        // The views are looked up before the request starts, because the success callback writes
        // into them.
        initView();
        // The id is parsed with Long.parseLong, so a missing or non-numeric extra throws
        // NumberFormatException during onCreate.
        registerId = getIntent().getStringExtra("registerId");
        getRegisterInfoById();
    }

    private void initView() {
        tvCorName = (TextView) findViewById(R.id.cor_name_ed);
        tvNickName = (TextView) findViewById(R.id.nick_name_ed);
        tvPassWord = (TextView) findViewById(R.id.cor_pwd_ed);
        tvEmail = (TextView) findViewById(R.id.cor_email_ed);
        sureBtn = (Button) findViewById(R.id.register_btn);
        sureBtn.setOnClickListener(this);
    }

    private void getRegisterInfoById() {
        RegisterApiUtil.getRegisterInfoById(Long.parseLong(registerId), new RegisterApiUtil.RegisterRequestListener() {
            @Override
            public void onSuccess(HashMap<String, Object> map) {
                if (null != map) {
                    // The record is read from the "register" key. A null map or a null entry
                    // leaves every field blank.
                    register = (MpUserRegister) map.get("register");
                    if (null != register) {
                        tvCorName.setText(register.orgName);
                        tvNickName.setText(register.registerName);
                        tvPassWord.setText(register.password);
                        tvEmail.setText(register.email);
                    }
                }
            }

            @Override
            public void onFail(String msg) {
                // After a failure the error text is toasted and register stays null, so the button
                // has no effect.
                Toast.makeText(RegisterUserNoticeInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (null == register) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("register", register);
        intent.setAction(LoginUtil.ACTION_REGISTER_NOTICE_CHOICE_INFO);
        startActivity(intent);
    }

    @Override
    protected void registerRequestHandler() {

    }

}
