/*
 * Checks the work tab's app list and the H5 screen's Cordova plugins. Each plugin test first opens
 * the notice app (公告) from the launcher into H5Activity. Plugin calls go through AppRun.callPlugin
 * with a plugin name, an action and a JSON array text of arguments, and the first PluginResult's
 * message is parsed as JSON. The private helpers only pass their calls on to AppRun, and the test
 * that adds an app record removes it in a finally block.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.appshop.H5Activity;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The work tab and its H5 apps, from the launcher, against the backend stand-in. Under Robolectric no page runs
 * JavaScript, so the test does the page's part: it calls a plugin's action through the H5 screen's Cordova plugin
 * manager, with the arguments as the bridge passes them (a JSON array text), and reads what its CallbackContext gets.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkJobsTest extends AppTestBase {
    private static final String NOTICE_URL = "http://server.example:5288/h5/notice/index.html";

    private static RecyclerView workTab() throws Exception {
        return AppRun.workTab();
    }

    private static String name(RecyclerView apps, int position) {
        return AppRun.appName(apps, position);
    }

    private static void tap(RecyclerView apps, String appName) {
        AppRun.tapApp(apps, appName);
    }

    private static H5Activity openNotice() throws Exception {
        RecyclerView apps = workTab();
        tap(apps, "公告");
        return (H5Activity) AppRun.next((Activity) apps.getContext());
    }

    private static String loadedUrl(H5Activity h5) {
        return Shadows.shadowOf((android.webkit.WebView) h5.findViewById(100)).getLastLoadedUrl();
    }


    // The work tab lists the stand-in's apps; a native entry opens its screen; the H5 app opens in H5Activity.

    @Test
    public void workTabListsTheUsersAppsBySeqNo() throws Exception {
        RecyclerView apps = workTab();
        // The expected positions assume the list is sorted by seqNo, so changing the apps' seqNo
        // values in the store moves these names.
        assertEquals(8, apps.getAdapter().getItemCount());
        assertEquals("我的会议", name(apps, 0));
        assertEquals("公告", name(apps, 5));
    }

    @Test
    public void nativeEntryStartsItsScreensAction() throws Exception {
        RecyclerView apps = workTab();
        tap(apps, "网盘");
        // getNextStartedActivity hands back the intent that the tap started, without running the
        // screen, so only its action can be checked.
        Intent started = Shadows.shadowOf((Activity) apps.getContext()).getNextStartedActivity();
        assertEquals("com.chinasie.vchatplus.project022.netdic.netdiclist", started.getAction());
    }

    @Test
    public void h5AppOpensItsPageInH5Activity() throws Exception {
        H5Activity h5 = openNotice();
        assertEquals("公告", h5.getTitle().toString());
        assertEquals(NOTICE_URL, loadedUrl(h5));
    }

    // UsersInfoPlugin.

    @Test
    public void pageGetsTheUserWithoutPasswordAndHisOrg() throws Exception {
        // The message is wrapped as the value of key r so that JSONObject can parse it whatever
        // JSON value it holds. It is then unwrapped with get("r") and cast to JSONObject.
        JSONObject user = (JSONObject) new JSONObject("{\"r\":" + AppRun.callPlugin(openNotice(), "UsersInfoPlugin", "getUsersInfo", "[]")
                .get(0).getMessage() + "}").get("r");
        assertEquals("zhangsan", user.getString("userCode"));
        // Checks that the password field is absent from what the page receives.
        assertTrue(!user.has("password"));
        assertEquals("多拉利亚科技有限公司", user.getJSONObject("currentOrg").getString("orgName"));
        assertEquals("研发部", user.getJSONArray("emp").getJSONObject(0).getString("deptName"));
    }

    @Test
    public void pageGetsTheSessionOfTheLogin() throws Exception {
        JSONObject session = new JSONObject(AppRun.callPlugin(openNotice(), "UsersInfoPlugin", "getVessionid", "[]").get(0).getMessage());
        assertEquals(1001, session.getLong("userID"));
        // Only the length of vessionid, 32 characters, is checked, not its value.
        assertEquals(32, session.getString("vessionid").length());
    }

    // DevicePlugin.

    @Test
    public void pageAsksWhetherAppsAreInstalled() throws Exception {
        H5Activity h5 = openNotice();
        // The state is 1 for com.dorlaria.netdic and 2 for the unknown package name
        // com.example.none.
        assertEquals(1, new JSONObject(AppRun.callPlugin(h5, "DevicePlugin", "appInstallDoubt", "[{\"appName\":\"com.dorlaria.netdic\"}]")
                .get(0).getMessage()).getInt("state"));
        assertEquals(2, new JSONObject(AppRun.callPlugin(h5, "DevicePlugin", "appInstallDoubt", "[{\"appName\":\"com.example.none\"}]")
                .get(0).getMessage()).getInt("state"));
    }

    @Test
    public void pageDialsANumberAndReadsPhoneAndNetwork() throws Exception {
        H5Activity h5 = openNotice();
        // With callType DIAL, the started intent must be ACTION_DIAL on tel:13800000001, which
        // getNextStartedActivity then reads.
        AppRun.callPlugin(h5, "DevicePlugin", "takeTel", "[{\"telNo\":\"13800000001\",\"callType\":\"DIAL\"}]");
        Intent dial = Shadows.shadowOf(h5).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000001", dial.getDataString());
        assertEquals("ANDROID", new JSONObject(AppRun.callPlugin(h5, "DevicePlugin", "checkPhoneInfo", "[]").get(0).getMessage())
                .getString("osName"));
        assertEquals("Y", new JSONObject(AppRun.callPlugin(h5, "DevicePlugin", "checkNetStatus", "[]").get(0).getMessage())
                .getString("netStatus"));
    }

    @Test
    public void pageSendsAnSmsToEachNumber() throws Exception {
        H5Activity h5 = openNotice();
        List<PluginResult> results = AppRun.callPlugin(h5, "DevicePlugin", "sendSMS",
                "[{\"tel\":[\"13800000001\",\"13900000002\"],\"content\":\"今晚七点开会\"}]");
        // ShadowSmsManager keeps only the last message sent, so sending to both numbers is checked
        // by the last destination being the second number, 13900000002.
        ShadowSmsManager.TextSmsParams sms = Shadows.shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13900000002", sms.getDestinationAddress());
        assertEquals("今晚七点开会", sms.getText());
        // The status is compared by ordinal because getStatus returns an int.
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
    }

    // HYWActivityPlugin openApp.

    @Test
    public void pageOpensAnotherPageOfACurrentApp() throws Exception {
        H5Activity h5 = openNotice();
        AppRun.callPlugin(h5, "HYWActivityPlugin", "openApp",
                "[{\"packagename\":\"com.dorlaria.h5.notice\",\"parameter\":\"detail.html?id=7\"}]");
        H5Activity detail = (H5Activity) AppRun.next(h5);
        assertEquals("http://server.example:5288/h5/notice/detail.html?id=7", loadedUrl(detail));
    }

    @Test
    public void anOldVersionOfTheAppGetsTheVersionToast() throws Exception {
        H5Activity h5 = openNotice();
        // A deep copy of app record 6 with appHisId 60 is inserted, so the store holds a second
        // history entry of the same app with a higher appHisId. The copy leaves record 6 itself
        // unchanged.
        JsonObject newVersion = backend.getStore().find("apps", "appHisId", 6).deepCopy();
        newVersion.addProperty("appHisId", 60);
        backend.getStore().insert("apps", "appHisId", newVersion);
        try {
            AppRun.callPlugin(h5, "HYWActivityPlugin", "openApp",
                    "[{\"packagename\":\"com.dorlaria.h5.notice\",\"parameter\":\"detail.html?id=7\"}]");
            String expected = h5.getString(R.string.plugin_activity_openapp_error_version);
            // The toast is waited for rather than read at once, since it may appear after
            // callPlugin returns.
            AppRun.waitFor("the version toast", () -> expected.equals(AppRun.lastToast()));
        } finally {
            // Removes the inserted record from the list that list("apps") returns, so other tests
            // see only the original versions.
            backend.getStore().list("apps").remove(newVersion);
        }
    }
}
