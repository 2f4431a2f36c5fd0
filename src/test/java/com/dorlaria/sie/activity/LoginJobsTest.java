package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Start and login, from the launcher, against the backend stand-in (seeded user zhangsan / 123456). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppTestBase {
    /**
     * The cast holds only when the launcher goes on to the login screen, as it does with nobody
     * remembered. After a remembered login, the next screen is MainActivity or LoginUserActivity,
     * and the cast throws.
     */
    private static LoginActivity loginScreen() throws Exception {
        return (LoginActivity) AppRun.next(AppRun.launch());
    }

    /** Types account and password as a user would; leaving the account field sends the code probe. */
    private static void fillIn(final LoginActivity login, String account, String password) throws Exception {
        AppRun.type(login, R.id.et_login_account, account);
        AppRun.type(login, R.id.et_login_pwd, password);
        // Polls the activity's flag instead of sleeping, because the probe's answer arrives
        // asynchronously. In the lisi test it is this answer that brings up the masked phone
        // number.
        AppRun.waitFor("the code probe's answer", () -> !login.isFirstTimeLoadValidCode);
    }

    private static Activity logIn() throws Exception {
        LoginActivity login = loginScreen();
        fillIn(login, "zhangsan", "123456");
        AppRun.click(login, R.id.btn_login_login);
        // Returns whatever the login tap started, so callers assert its class themselves.
        return AppRun.next(login);
    }

    /** Waits until the login's database write (it runs on the DB thread) has stored the user. */
    private static void waitForStoredUser() throws Exception {
        // 1001 is zhangsan's id, as rightPasswordOpensMainWithItsTabBar checks through
        // VPClient.getUserId. Calling newProcess before this row exists would start the next run
        // with no remembered user.
        AppRun.waitFor("the stored user", () -> VPClient.getDao(MpUsers.class).queryForId(1001L) != null);
    }

    @Test
    public void startWithNobodyRememberedOpensLogin() throws Exception {
        Activity welcome = AppRun.launch();
        assertEquals(WelcomeActivity.class, welcome.getClass());
        assertEquals(LoginActivity.class, AppRun.next(welcome).getClass());
    }

    @Test
    public void rightPasswordOpensMainWithItsTabBar() throws Exception {
        Activity main = logIn();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(4, ((LinearLayout) main.findViewById(R.id.main_tab_bar)).getChildCount());
        assertEquals(1001L, VPClient.getUserId());
    }

    @Test
    public void tappingLoginWhileStillInTheAccountFieldOpensMain() throws Exception {
        LoginActivity login = loginScreen();
        AppRun.type(login, R.id.et_login_pwd, "123456");
        AppRun.type(login, R.id.et_login_account, "zhangsan");
        // A tap in touch mode leaves the focus in the account field, so no code probe is sent first.
        login.findViewById(R.id.btn_login_login).performClick();
        assertEquals(MainActivity.class, AppRun.next(login).getClass());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        LoginActivity login = loginScreen();
        fillIn(login, "zhangsan", "654321");
        AppRun.click(login, R.id.btn_login_login);
        AppRun.waitFor("the server's message", () -> "用户名或密码错误".equals(AppRun.lastToast()));
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void sendingACodeWhileTheBackendIsDownShowsTheNoNetworkMessage() throws Exception {
        LoginActivity login = loginScreen();
        backend.stop();
        try {
            AppRun.type(login, R.id.et_phone_num, "13800000001");
            AppRun.click(login, R.id.btn_forgetpwd_send);
            AppRun.waitFor("the no-network message", () -> login.getString(R.string.request_nonetwork).equals(AppRun.lastToast()));
        } finally {
            // Restarting in finally keeps the shared backend running for the tests that follow,
            // even when the wait above fails. The new instance replaces the stopped one in the
            // field.
            backend = AppRun.startBackend();
        }
    }

    @Test
    public void emptyAccountOrPasswordIsRefusedWithTheCodesMessage() throws Exception {
        LoginActivity login = loginScreen();
        // With both fields empty, the account is checked first. Only after an account is typed
        // does the password message appear, so the order of the two checks is part of the test.
        // These strings come from com.dorlaria.R, not from the app's own R.
        AppRun.click(login, R.id.btn_login_login);
        assertEquals(login.getString(com.dorlaria.R.string.input_account), AppRun.lastToast());
        AppRun.type(login, R.id.et_login_account, "zhangsan");
        AppRun.click(login, R.id.btn_login_login);
        assertEquals(login.getString(com.dorlaria.R.string.input_pwd), AppRun.lastToast());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void userWhoNeedsAnSmsCodeGetsItOnTheirPhoneAndLogsIn() throws Exception {
        LoginActivity login = loginScreen();
        fillIn(login, "lisi", "123456");
        TextView phone = (TextView) login.findViewById(R.id.tv_show_phone_num);
        // lisi's probe answer asks for an SMS code and shows the masked phone number. Sending the
        // code before it appears would race that answer.
        AppRun.waitFor("the masked phone number", () -> "139****0002".contentEquals(phone.getText()));
        AppRun.click(login, R.id.btn_forgetpwd_send);
        AppRun.waitFor("the code sent to the phone", () -> !login.validateCode.isEmpty());
        // The code the activity holds in validateCode takes the place of reading the phone. It is
        // typed back into the code field as a user would.
        AppRun.type(login, R.id.edit_forgetpwd_validate_code, login.validateCode);
        AppRun.click(login, R.id.btn_login_login);
        assertEquals(MainActivity.class, AppRun.next(login).getClass());
    }

    @Test
    public void nextStartLogsInSilentlyAndOpensMain() throws Exception {
        logIn();
        waitForStoredUser();
        // newProcess drops in-memory state, so this launch can only find zhangsan through what the
        // first login stored.
        AppRun.newProcess();
        Activity welcome = AppRun.launch();
        assertEquals(MainActivity.class, AppRun.next(welcome).getClass());
        // MainActivity opens before the silent login completes. This wait then shows that the
        // current user is set in the background.
        AppRun.waitFor("the silent login (542)", () -> VPClient.getInstance().getCurrentUser() != null);
    }

    @Test
    public void rememberedUserWhoseRowIsGoneGetsLoginUser() throws Exception {
        logIn();
        waitForStoredUser();
        // With the stored row deleted, the launch no longer goes to MainActivity but to
        // LoginUserActivity.
        VPClient.getDao(MpUsers.class).deleteById(1001L);
        AppRun.newProcess();
        assertEquals(LoginUserActivity.class, AppRun.next(AppRun.launch()).getClass());
    }

    @Test
    public void rememberedUserLogsInOnLoginUser() throws Exception {
        logIn();
        waitForStoredUser();
        // Logging out after the row is stored makes the next launch offer LoginUserActivity. There
        // only the password is typed, after the code probe has answered.
        VPClient.getInstance().getLoginManager().logout();
        AppRun.newProcess();
        final LoginUserActivity loginUser = (LoginUserActivity) AppRun.next(AppRun.launch());
        AppRun.waitFor("the code probe's answer", () -> !loginUser.isFirstTimeLoadValidCode);
        AppRun.type(loginUser, R.id.et_login_pwd, "123456");
        AppRun.click(loginUser, R.id.btn_login_user_login);
        assertEquals(MainActivity.class, AppRun.next(loginUser).getClass());
    }
}
