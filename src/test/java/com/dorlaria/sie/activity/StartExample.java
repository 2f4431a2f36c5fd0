package com.dorlaria.sie.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: with the backend stand-in running (mvn -q compile exec:java@server), starts the app from
 * its launcher under Robolectric, logs in as zhangsan / 123456 and prints the screen it reaches.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void startAndLogIn() throws Exception {
        AppRun.newProcess();
        final LoginActivity login = (LoginActivity) AppRun.next(AppRun.launch());
        AppRun.type(login, R.id.et_login_account, "zhangsan");
        AppRun.type(login, R.id.et_login_pwd, "123456");
        AppRun.waitFor("the code probe", () -> !login.isFirstTimeLoadValidCode);
        AppRun.click(login, R.id.btn_login_login);
        Activity screen = AppRun.next(login);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
