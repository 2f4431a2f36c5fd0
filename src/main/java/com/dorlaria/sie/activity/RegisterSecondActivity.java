/*
 * Second registration step: collects company name, maintainer name, password and an optional
 * email, joins them with the phone number passed in by the previous screen, and forwards the
 * filled MpUserRegister to the screen bound to LoginUtil.ACTION_REGISTER_THIRD. The activity stays
 * on the back stack. It closes itself only when a RegisterEventBus with isColse set arrives on the
 * main thread, such as the one RegisterThirdActivity posts after a successful save.
 */
package com.dorlaria.sie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.sie.bean.MpUserRegister;
import com.dorlaria.sie.bean.RegisterEventBus;
import com.dorlaria.sie.utils.LoginUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegisterSecondActivity extends BaseActivity implements View.OnClickListener{

    private EditText corNameET, maintainerET, pwdEt, emailEt;
    private Button registerBtn;
    /**
     * Read from the "phone" extra in onCreate; it is null if the launching intent lacks that
     * extra, and it is copied into telNo without a check.
     */
    private String phone;
    private MpUserRegister mpUserRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register_info);

        phone = getIntent().getStringExtra("phone");
        initView();
        headerToolbar.setBackgroundColor(getResources().getColor(R.color.register_title_color));
    }

    private void initView(){
        corNameET = (EditText)findViewById(R.id.cor_name_ed);
        maintainerET = (EditText)findViewById(R.id.nick_name_ed);
        pwdEt = (EditText)findViewById(R.id.cor_pwd_ed);
        emailEt = (EditText)findViewById(R.id.cor_email_ed);
        registerBtn = (Button)findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        next();
    }

    /**
     * Checks the fields in screen order and stops at the first empty one with a toast, so each tap
     * shows at most one message. Email is not checked and may be sent as an empty string.
     */
    private void next(){
        String corName = corNameET.getText().toString();
        if(TextUtils.isEmpty(corName)){
            toast("请输入公司名称！");
            return;
        }
        String maintainer = maintainerET.getText().toString();
        if(TextUtils.isEmpty(maintainer)){
            toast("请输入名称！");
            return;
        }
        String pwd = pwdEt.getText().toString();
        if(TextUtils.isEmpty(pwd)){
            toast("请输入密码！");
            return;
        }
        String email = emailEt.getText().toString();

        // A fresh MpUserRegister is built on every tap, so edits made after coming back from the
        // next step are picked up on the next tap.
        mpUserRegister = new MpUserRegister();
        mpUserRegister.password = pwd;
        mpUserRegister.telNo = phone;
        mpUserRegister.orgName = corName;
        mpUserRegister.email = email;
        mpUserRegister.registerName = maintainer;

        // The intent is resolved by action only. RegisterThirdActivity reads the same "register"
        // key back with getSerializableExtra.
        Intent intent = new Intent();
        intent.putExtra("register", mpUserRegister);
        intent.setAction(LoginUtil.ACTION_REGISTER_THIRD);
        startActivity(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEventMainThread(Object event) {
        // Other event types are ignored, and a RegisterEventBus whose isColse is false leaves the
        // screen open.
        if(event instanceof RegisterEventBus){
            RegisterEventBus registerEventBus = (RegisterEventBus)event;
            if(registerEventBus.isColse){
                finish();
            }
        }
    }

    @Override
    protected void registerRequestHandler() {

    }
}
