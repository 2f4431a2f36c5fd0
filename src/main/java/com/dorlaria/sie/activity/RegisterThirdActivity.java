/*
 * Final registration step. It receives the MpUserRegister from the "register" extra and lets the
 * user pick a department through a screen started for a result with request code 1001. It then
 * submits the registration and the department id through RegisterApiUtil.saveRegisterInfo. When
 * the reply's errCode is "S" in any letter case, it posts a RegisterEventBus with isColse true so
 * that listening registration screens close, and then finishes itself. dept stays null until a
 * department comes back, and register() will not submit without it.
 */
package com.dorlaria.sie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.BaseActivity;
import com.dorlaria.beans.gen.MpDepartments;
import com.dorlaria.sie.bean.MpUserRegister;
import com.dorlaria.sie.bean.RegisterEventBus;
import com.dorlaria.sie.utils.LoginUtil;
import com.dorlaria.sie.utils.RegisterApiUtil;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class RegisterThirdActivity extends BaseActivity implements View.OnClickListener {

    private TextView choiceTv, nameTv;
    private Button btn;
    /**
     * Null until onActivityResult stores a returned department. Its deptId is the value sent with
     * the registration.
     */
    public MpDepartments dept = null;
    private MpUserRegister mpUserRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register_now);

        initView();
        headerToolbar.setBackgroundColor(getResources().getColor(R.color.register_title_color));
        // Null when the launching intent has no "register" extra; in that case register() returns
        // without any feedback.
        mpUserRegister = (MpUserRegister) getIntent().getSerializableExtra("register");
    }

    private void initView() {
        choiceTv = (TextView) findViewById(R.id.text03);
        nameTv = (TextView) findViewById(R.id.cor_email_ed);
        btn = (Button) findViewById(R.id.register_btn);
        choiceTv.setOnClickListener(this);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any click that is not on the department chooser, which here means the register button,
        // starts the submission.
        if (view.getId() == R.id.text03) {
            Intent intent = new Intent();
            intent.setAction(LoginUtil.ACTION_REGISTER_CHOICE_DEPT);
            // onActivityResult matches 1001 to recognise the department picker's reply.
            startActivityForResult(intent, 1001);
        } else {
            register();
        }
    }

    private void register() {
        if (mpUserRegister == null) {
            return;
        }
        if (null != dept) {
            RegisterApiUtil.saveRegisterInfo(mpUserRegister, dept.deptId, new RegisterApiUtil.RegisterRequestListener() {
                @Override
                public void onSuccess(HashMap<String, Object> map) {
                    if (null != map) {
                        // The server message is toasted whatever errCode is. Only errCode "S" in
                        // either case (for example "s") counts as success. A null map gives no
                        // feedback at all.
                        String msgType = (String) map.get("errCode");
                        String msg = (String) map.get("errMsg");
                        toast(msg);
                        if (!TextUtils.isEmpty(msgType) && msgType.equalsIgnoreCase("S")) {
                            RegisterEventBus bus = new RegisterEventBus();
                            bus.isColse = true;
                            // Posted before finish so that subscribers such as
                            // RegisterSecondActivity close as well.
                            EventBus.getDefault().post(bus);
                            finish();

                        }
                    }
                }

                @Override
                public void onFail(String msg) {
                    toast(msg);
                }
            });
        } else {
            toast(getString(R.string.please_insert_dept_str));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any reply that carries data is accepted. A null "dept"
        // extra clears dept but leaves the name shown earlier in place.
        if (requestCode == 1001 && data != null) {
            MpDepartments d = (MpDepartments) data.getSerializableExtra("dept");
            dept = d;
            if (null != dept) {
                nameTv.setText(dept.deptName);
            }
        }
    }

    @Override
    protected void registerRequestHandler() {

    }
}
