/*
 * Splash screen that decides where to go next. In onPostCreate it sets up the SIEVPClient
 * instance, subscribes to EventBus and picks LoginActivity or LoginUserActivity as the fallback,
 * depending on whether a last account is stored. It then starts LoginUtil.autoLogin and calls
 * checkPermission. intoActivity chooses MainActivity when a saved account, a decryptable password
 * and a positive stored user id match a local user row; otherwise it chooses the fallback. Either
 * way it schedules runnable after delayTime. A failed login reply toasts a message, sets
 * isLoginError, logs out and finishes.
 */
package com.dorlaria.sie.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.chinasie.vchatplus.project022.R;
import com.tencent.bugly.crashreport.CrashReport;
import com.dorlaria.activity.AbstractWelcomeActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.request.RequestCompleteEvent;
import com.dorlaria.request.RequestErrorEvent;
import com.dorlaria.sie.app.SIEVPClient;
import com.dorlaria.sie.utils.LoginUtil;
import com.dorlaria.utils.EncryptUtils;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.StringUtils;

import java.sql.SQLException;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WelcomeActivity extends AbstractWelcomeActivity {

    ImageView imageView;
    /**
     * clz is the screen runnable opens; defaultLoginClz is the login screen used as the fallback.
     */
    Class clz, defaultLoginClz;
    Handler handler = new Handler();
    /**
     * Milliseconds between choosing a target and opening it.
     */
    long delayTime = 1500;

    /**
     * Set only when auto-login fails. Once isIntoActivity is true, it makes runnable return
     * without opening clz.
     */
    protected boolean isLoginError = false;

    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // If isIntoActivity is not yet set, a run performs the routing decision instead of
            // navigating.
            if (!isIntoActivity) {
                intoActivity();
            } else {
                if (isLoginError) {
                    return;
                }
                startActivity(new Intent(WelcomeActivity.this, clz));
                WelcomeActivity.this.finish();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏和全屏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        imageView = (ImageView) findViewById(R.id.img_splash);

    }


    private void initDefaultLoginClass(){
        String useruid = SharedPreferencesUtils.getString("LAST_USER_ACCOUNT", "");
        // A stored last account means a returning user, who gets LoginUserActivity instead of
        // LoginActivity.
        if (StringUtils.isNullOrEmpty(useruid)) {
            defaultLoginClz = LoginActivity.class;
        } else {
            defaultLoginClz = LoginUserActivity.class;
        }

    }

    @Override
    protected void onStop() {
        // Removing the pending runnable keeps navigation from firing while the splash is hidden.
        // onRestart posts it again with no delay so routing resumes at once.
        handler.removeCallbacks(runnable);
        super.onStop();
    }

    @Override
    protected void onRestart() {
        handler.post(runnable);
        super.onRestart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof RequestCompleteEvent) {
            RequestCompleteEvent requestCompleteEvent = (RequestCompleteEvent) event;
            // Only responses tagged with what 542 are handled here; they are passed to
            // loginSuccess.
            if (requestCompleteEvent.what == 542) {
                loginSuccess((HashMap<String, Object>) requestCompleteEvent.response);
            }
        } else if (event instanceof RequestErrorEvent) {
            RequestErrorEvent errorEvent = (RequestErrorEvent) event;
            if (errorEvent.what == 542) {
                if (errorEvent != null) {
                    if (null != errorEvent.exception && errorEvent.exception instanceof NoConnectionError) {
                        // For a connection failure, the event's errMsg is replaced with the
                        // localised no-network text.
                        errorEvent.errMsg = this.getString(R.string.request_nonetwork);
                    }
                }
            }
        }
    }


    @Override
    public void intoActivity() {

        // Both the last account and the decrypted "userPwd" must be non-empty. A decryption
        // exception leaves password empty, which routes to the login screen.
        String account = SharedPreferencesUtils.getString("LAST_USER_ACCOUNT", "");
        String password = "";
        try {
            password = EncryptUtils.getInstance().decrypt(SharedPreferencesUtils.getString("userPwd", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            Long lastId = SharedPreferencesUtils.getLong("LAST_USER_ID", 0L);
            // A stored id of 0 (the default) or below also falls through to the login screen.
            if (lastId > 0) {
                try {
                    //数据库保存了上次登陆信息，则跳转到主页面
                    MpUsers user = VPClient.getInstance().getDaoManager().getDao(MpUsers.class)
                            .queryBuilder().where().eq("USER_ID", lastId).queryForFirst();
                    if (user != null) {
                        // Crash reports are tagged as id followed by the name in parentheses; for
                        // example, id 12 and name x give "12(x)".
                        CrashReport.setUserId(user.userId+"("+user.userName+")");
                        VPClient.getInstance().getLoginManager().initDefaultLoginData(user);
                        clz = MainActivity.class;
                    }else {
                        //数据库里没有用户信息，则跳转到登陆界面
                        clz = defaultLoginClz;
                    }
                } catch (SQLException e) {
                    // On SQLException clz keeps what it held, which onPostCreate sets to
                    // defaultLoginClz, so the user still reaches a login screen.
                    e.printStackTrace();
                }
                handler.postDelayed(runnable, delayTime);
                // The return stops the fallback assignment below from overwriting MainActivity.
                return;
            }
        }
        //没有保存的账号密码，则跳转到登陆界面
        clz = defaultLoginClz;
        handler.postDelayed(runnable, delayTime);
    }

    public void loginSuccess(HashMap<String, Object> map) {
        // LoginUtil.loginSuccess decides the outcome. On success nothing happens here, and routing
        // continues through runnable.
        if (!LoginUtil.loginSuccess(map)) {
            if (null != map && map.size() > 0) {
                // A non-empty errMsg is shown. Otherwise, including for a null or empty map, the
                // generic login_fail_auto text is used.
                String errMsg = map.get("errMsg") == null ? "" : String.valueOf(map.get("errMsg"));
                if (!TextUtils.isEmpty(errMsg)){
                    Toast.makeText(this, errMsg,
                            Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(this, this.getString(R.string.login_fail_auto),
                            Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(this, this.getString(R.string.login_fail_auto),
                        Toast.LENGTH_SHORT).show();
            }
            //登陆失败，退掉该登陆帐号
            isLoginError = true;
            LoginUtil.logout(this);
            finish();
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

       // The client instance is replaced and initialised before subscribing and before auto-login
       // starts.
       SIEVPClient.setInstance(new SIEVPClient());
       SIEVPClient.getInstance().init(this);
        // Registering before autoLogin ensures the subscriber is in place when a login reply event
        // is posted.
        EventBus.getDefault().register(this);

        initDefaultLoginClass();
        // clz starts at the fallback, so runnable has a target even if intoActivity never changes
        // it.
        clz = defaultLoginClz;
        LoginUtil.autoLogin();

        checkPermission();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onPostCreate.
        EventBus.getDefault().unregister(this);
    }
}
