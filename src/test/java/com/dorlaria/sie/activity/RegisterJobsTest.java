/*
 * Runs registration, approval of a registration, and password reset through the app's screens
 * against the backend that AppRun starts, with a fresh backend and app process for each test.
 * Helpers cover logging in, reading the verification code a screen received, searching, and
 * reading or clicking department rows. pendingRegistration posts a registration straight to the
 * backend's HTTP service, so the approval and login tests need not walk through the registration
 * screens. Checks read both the screens and the backend's store, such as a registration's status
 * and the message queued for the admin.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.chat.activity.ChatActivity;
import com.dorlaria.sie.utils.LoginUtil;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import server.BackendServer;

/**
 * Registration, the admin's approval and the forgotten password, from the launcher, against the backend stand-in
 * (admin of registrations: zhangsan / 123456; departments 客户服务中心 > 华东客服部, 华南客服部; customers).
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {
    /**
     * The phone number used for every registration here; registrations() selects by it.
     */
    private static final String PHONE = "13612345678";
    /**
     * Replaced in each start(), so no store state outlives a test.
     */
    private BackendServer backend;

    @Before
    public void start() throws Exception {
        // The backend starts before the app process, so the app's first requests can be answered.
        backend = AppRun.startBackend();
        AppRun.newProcess();
    }

    @After
    public void stop() throws Exception {
        // Shuts down the backend started in start(), then ends the app process.
        backend.stop();
        AppRun.endProcess();
    }

    private static LoginActivity loginScreen() throws Exception {
        // The launcher's next screen is taken to be the login screen; the cast fails if it is not.
        return (LoginActivity) AppRun.next(AppRun.launch());
    }

    private static Activity logIn(LoginActivity login, String account, String password) throws Exception {
        AppRun.type(login, R.id.et_login_account, account);
        AppRun.type(login, R.id.et_login_pwd, password);
        // Waits until the screen has its answer on whether a verification code is needed, so the
        // login click is not made before that check is done.
        AppRun.waitFor("the code probe's answer", () -> !login.isFirstTimeLoadValidCode);
        AppRun.click(login, R.id.btn_login_login);
        // Returns whatever screen the login opens, such as MainActivity on success.
        return AppRun.next(login);
    }

    /** The code the phone got (the SMS stand-in answers it to the screen that asked). */
    private static String codeOf(Activity screen) throws Exception {
        // Reads the screen's private validateCode field by reflection. It stays empty until the
        // code answer has come back.
        Field f = screen.getClass().getDeclaredField("validateCode");
        f.setAccessible(true);
        return (String) f.get(screen);
    }

    private static void search(Activity screen, String text) {
        // These screens start a search from the keyboard's search action, not from a button.
        AppRun.type(screen, R.id.txt_search, text);
        // Robolectric's Activity.getCurrentFocus() reports only the view set here; the screens read it.
        Shadows.shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.txt_search));
        ((EditText) screen.findViewById(R.id.txt_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The texts of the department rows the list shows. */
    private static String rows(ListView list) {
        // Builds each row from the adapter and joins the titles, each followed by ';'. Two rows A
        // and B give "A;B;", so waits can compare against an exact string.
        StringBuilder s = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        // A null adapter yields an empty string, which lets waits poll before the list is filled.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            s.append(((TextView) row.findViewById(R.id.register_dept_title)).getText()).append(';');
        }
        return s.toString();
    }

    private static void clickRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // Compares the whole title, so a prefix such as 华南 does not match 华南客服部.
            if (text.contentEquals(((TextView) row.findViewById(R.id.register_dept_title)).getText())) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        // Lists the titles shown, to explain why the click failed.
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    private List<JsonObject> registrations() {
        // All stored registrations with PHONE; the tests take the first one.
        return backend.getStore().filter("registers", "telNo", PHONE);
    }

    /** A pending registration, sent to the stand-in as RegisterThirdActivity sends it. */
    private void pendingRegistration() throws Exception {
        // deptId 131 is the department named in the admin's message that
        // adminApprovesTheRegistrationAndTheNewUserLogsIn looks for.
        String body = "{\"registerInfo\":{\"telNo\":\"" + PHONE + "\",\"registerName\":\"王小明\",\"orgName\":\"明星商贸\","
                + "\"email\":\"wxm@example.com\",\"password\":\"abc123\"},\"deptId\":131}";
        HttpURLConnection c = (HttpURLConnection) new URL("http://server.example:5288/seapp/"
                + "com.dorlaria.sie.hyw.svr.saveRegisterInfo.biz.ext").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The whole reply is read, and it must contain a quoted S, which the test takes as
            // success.
            assertTrue(in.useDelimiter("\\A").next().contains("\"S\""));
        }
    }

    @Test
    public void newUserRegistersAndWaitsForApproval() throws Exception {
        LoginActivity login = loginScreen();
        AppRun.click(login, R.id.text_login_user_register);
        Activity first = AppRun.next(login);
        AppRun.type(first, R.id.phoneEt, PHONE);
        AppRun.click(first, R.id.btn_forgetpwd_send);
        // The code is read from the screen itself once it has arrived.
        AppRun.waitFor("the code sent to the phone", () -> !codeOf(first).isEmpty());
        String code = codeOf(first);
        // Types a code that surely differs from the real one: 111111 if the real code is 000000,
        // and 000000 otherwise.
        AppRun.type(first, R.id.codeEd, code.equals("000000") ? "111111" : "000000");
        AppRun.click(first, R.id.register_btn);
        assertEquals("验证码不正确", AppRun.lastToast());
        // A wrong code keeps the user on the first screen.
        assertNull(Shadows.shadowOf(first).getNextStartedActivity());
        AppRun.type(first, R.id.codeEd, code);
        AppRun.click(first, R.id.register_btn);

        Activity second = AppRun.next(first);
        AppRun.type(second, R.id.cor_name_ed, "明星商贸");
        AppRun.type(second, R.id.nick_name_ed, "王小明");
        AppRun.type(second, R.id.cor_pwd_ed, "abc123");
        AppRun.type(second, R.id.cor_email_ed, "wxm@example.com");
        AppRun.click(second, R.id.register_btn);

        Activity third = AppRun.next(second);
        // text03 starts the department chooser for a result.
        AppRun.click(third, R.id.text03);
        ShadowActivity.IntentForResult choose = Shadows.shadowOf(third).getNextStartedActivityForResult();
        Activity chooser = AppRun.open(choose.intent);
        ListView list = (ListView) chooser.findViewById(R.id.scan_tree_list);
        AppRun.waitFor("the top departments", () -> rows(list).contains("客户服务中心"));
        clickRow(list, "客户服务中心");
        // Exactly the two sub-departments, in this order.
        AppRun.waitFor("the departments below", () -> rows(list).equals("华东客服部;华南客服部;"));
        LinearLayout columns = (LinearLayout) chooser.findViewById(R.id.scan_tree_columns);
        // The chosen top department appears as the first breadcrumb column.
        assertEquals("客户服务中心", ((TextView) columns.getChildAt(0)).getText().toString());
        search(chooser, "华南");
        AppRun.waitFor("the search's answer", () -> rows(list).equals("华南客服部;"));
        // Clicking a department with nothing below it finishes the chooser with that department as
        // the result.
        clickRow(list, "华南客服部");
        assertTrue(chooser.isFinishing());
        Shadows.shadowOf(third).receiveResult(choose.intent, Shadows.shadowOf(chooser).getResultCode(),
                Shadows.shadowOf(chooser).getResultIntent());
        // The chosen department is shown in the view with the id cor_email_ed on the third screen.
        assertEquals("华南客服部", ((TextView) third.findViewById(R.id.cor_email_ed)).getText().toString());

        AppRun.click(third, R.id.register_btn);
        AppRun.waitFor("the submitted registration", () -> third.isFinishing());
        assertEquals("注册申请已提交，请等待管理员审批", AppRun.lastToast());
        // Submitting finishes all three registration screens, not only the last one.
        assertTrue(first.isFinishing() && second.isFinishing());
        JsonObject reg = registrations().get(0);
        assertEquals("PENDING", reg.get("status").getAsString());
        assertEquals("王小明", reg.get("registerName").getAsString());
        // 132 is the id stored for the department chosen in the chooser.
        assertEquals(132, reg.get("deptId").getAsLong());
        // Registration also queues a message to the admin, user 1001, keyed by the registration's
        // id.
        JsonObject msg = backend.getStore().find("messages", "sourceId", reg.get("registerId").getAsString());
        assertEquals(1001, msg.get("toId").getAsLong());
        assertEquals(LoginUtil.ChatMsgType_REGISTER_TYPE, msg.get("msgType").getAsString());
    }

    @Test
    public void adminApprovesTheRegistrationAndTheNewUserLogsIn() throws Exception {
        Activity main = AppRun.logIn(backend);
        // The registration is posted after the admin has logged in, and pushes are delivered so
        // that it arrives as a new message.
        pendingRegistration();
        AppRun.deliverPushes(backend);
        // The conversation is found by its preview text, which combines the applicant's name,
        // organisation, phone and department.
        ChatActivity chat = ChatJobsTest.openConversation(main, R.id.tv_conversation_content,
                "王小明（明星商贸，" + PHONE + "）申请注册，部门：华东客服部");
        AppRun.waitFor("the registration row", () -> !ChatJobsTest.rows(chat).isEmpty());
        List<View> rows = ChatJobsTest.rows(chat);
        // The last row is the registration message; its detail link opens the registration.
        rows.get(rows.size() - 1).findViewById(R.id.tv_user_detail).performClick();
        Activity info = AppRun.next(chat);
        TextView name = (TextView) info.findViewById(R.id.nick_name_ed);
        AppRun.waitFor("the registration", () -> "王小明".contentEquals(name.getText()));
        assertEquals("明星商贸", ((TextView) info.findViewById(R.id.cor_name_ed)).getText().toString());
        // On this screen, register_btn moves on to choosing the customer for the approval.
        AppRun.click(info, R.id.register_btn);

        Activity choice = AppRun.next(info);
        search(choice, "华南");
        android.support.v7.widget.RecyclerView customers =
                (android.support.v7.widget.RecyclerView) choice.findViewById(R.id.recycler_view);
        AppRun.waitFor("the customers found", () -> customers.getAdapter() != null
                && customers.getAdapter().getItemCount() == 2);
        // Measured and laid out by hand so that the layout manager creates row views that can be
        // found.
        customers.measure(0, 0);
        customers.layout(0, 0, 480, 800);
        View row = customers.getLayoutManager().findViewByPosition(0);
        assertEquals("华南物流有限公司", ((TextView) row.findViewById(R.id.user_name_tv)).getText().toString());
        // Ticks the first customer found before approving.
        row.findViewById(R.id.check_box_user).performClick();
        AppRun.click(choice, R.id.register_btn);
        AppRun.waitFor("the approval", () -> choice.isFinishing());
        assertEquals("审批成功", AppRun.lastToast());

        // Logs the admin out and starts a new process, so the next launch begins at the login
        // screen.
        VPClient.getInstance().getLoginManager().logout();
        AppRun.newProcess();
        Activity loginUser = AppRun.next(AppRun.launch());
        // text_login_user_more leads from the first login screen to the account login screen.
        AppRun.click(loginUser, R.id.text_login_user_more);
        Activity newUser = logIn((LoginActivity) AppRun.next(loginUser), PHONE, "abc123");
        assertEquals(MainActivity.class, newUser.getClass());
        assertEquals("王小明", VPClient.getInstance().getCurrentUser().userName);
        // Approval gives the stored registration a client id.
        assertEquals("20002", registrations().get(0).get("clientId").getAsString());
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
        LoginActivity login = loginScreen();
        AppRun.click(login, R.id.text_login_question);
        HYWForgetPwdActivity forget = (HYWForgetPwdActivity) AppRun.next(login);
        AppRun.type(forget, R.id.et_forgetpwd_account, "zhangsan");
        AppRun.type(forget, R.id.et_forgetpwd_phone, "13800000001");
        AppRun.click(forget, R.id.btn_forgetpwd_get_code);
        // The reset screen keeps the code it received in a field that the test reads directly.
        AppRun.waitFor("the code sent to the phone", () -> !forget.validateCode.isEmpty());
        AppRun.type(forget, R.id.et_forgetpwd_code, forget.validateCode);
        AppRun.type(forget, R.id.et_forgetpwd_pwd, "newpass1");
        AppRun.click(forget, R.id.btn_forgetpwd_submit);
        AppRun.waitFor("the reset", () -> forget.isFinishing());
        assertEquals("密码已重置，请重新登录", AppRun.lastToast());
        // RESULT_OK tells the login screen that the reset went through.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(forget).getResultCode());
        // The same login screen then logs in with the new password.
        assertEquals(MainActivity.class, logIn(login, "zhangsan", "newpass1").getClass());
    }

    @Test
    public void aPhoneThatHasAnAccountGetsNoRegistrationCode() throws Exception {
        LoginActivity login = loginScreen();
        AppRun.click(login, R.id.text_login_user_register);
        Activity first = AppRun.next(login);
        // This number already belongs to an account.
        AppRun.type(first, R.id.phoneEt, "13800000001");
        AppRun.click(first, R.id.btn_forgetpwd_send);
        AppRun.waitFor("the server's refusal", () -> "该手机号已注册".equals(AppRun.lastToast()));
        // No code is kept, and the send button is enabled again, so the user can try another
        // number.
        assertEquals("", codeOf(first));
        assertTrue(((TextView) first.findViewById(R.id.btn_forgetpwd_send)).isEnabled());
    }

    @Test
    public void aPendingRegistrationCannotLogIn() throws Exception {
        // The registration exists but has not been approved.
        pendingRegistration();
        LoginActivity login = loginScreen();
        AppRun.type(login, R.id.et_login_account, PHONE);
        AppRun.type(login, R.id.et_login_pwd, "abc123");
        AppRun.waitFor("the code probe's answer", () -> !login.isFirstTimeLoadValidCode);
        AppRun.click(login, R.id.btn_login_login);
        // Login is refused with the same message as a wrong password, and no screen is started.
        AppRun.waitFor("the server's message", () -> "用户名或密码错误".equals(AppRun.lastToast()));
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aResetWithAnotherUsersPhoneIsRefused() throws Exception {
        LoginActivity login = loginScreen();
        AppRun.click(login, R.id.text_login_question);
        HYWForgetPwdActivity forget = (HYWForgetPwdActivity) AppRun.next(login);
        AppRun.type(forget, R.id.et_forgetpwd_account, "zhangsan");
        // This number is bound to a different account, yet it still gets a code; the refusal comes
        // only at submit.
        AppRun.type(forget, R.id.et_forgetpwd_phone, "13900000002");
        AppRun.click(forget, R.id.btn_forgetpwd_get_code);
        AppRun.waitFor("the code sent to lisi's phone", () -> !forget.validateCode.isEmpty());
        AppRun.type(forget, R.id.et_forgetpwd_code, forget.validateCode);
        AppRun.type(forget, R.id.et_forgetpwd_pwd, "newpass1");
        AppRun.click(forget, R.id.btn_forgetpwd_submit);
        AppRun.waitFor("the server's refusal", () -> "手机号与账号绑定的手机号不一致".equals(AppRun.lastToast()));
        assertFalse(forget.isFinishing());
        // The stored password for the account is unchanged after the refusal.
        assertEquals("123456", backend.getStore().find("users", "userCode", "zhangsan").get("password").getAsString());
    }
}
