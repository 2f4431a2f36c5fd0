package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.xiaoyu.bean.MeetingMessageType;
import com.chinasie.vchatplus.project022.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.appshop.H5Activity;
import com.dorlaria.beans.gen.MpUsers;
import com.dorlaria.chat.activity.ChatActivity;
import com.dorlaria.chat.manager.ReadMsgManager;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.manager.AppLockManager;
import com.dorlaria.manager.AppUpgradeManager;
import com.dorlaria.manager.CallManager;
import com.dorlaria.manager.MsgNoticeUtil;
import com.dorlaria.manager.WifiAutoConnectManager;
import com.dorlaria.msg.MyPushMessageService;
import com.dorlaria.msg.PushMessageDispatcher;
import com.dorlaria.mutildownload.DownloadManager;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.utils.VAppManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.igexin.sdk.GTIntentService;
import com.valvirex.sdk.otf.NemoSDK;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/**
 * The host's part of a run under Robolectric: the backend stand-in on its default port, the launcher from the
 * manifest, the user's permissions, time passing on the main thread, and what a screen shows.
 */
final class AppRun {
    private AppRun() {
    }

    static BackendServer startBackend() {
        return BackendServer.start(5288);
    }

    /** A new process: no singletons left from an earlier test in this class loader. */
    static void newProcess() throws Exception {
        reset(SharedPreferencesUtils.class, "sharedPreferencesUtils");
        reset(EventBus.class, "defaultInstance");
        reset(MsgNoticeUtil.class, "instance");
        reset(AppLockManager.class, "appLockManager");
        reset(CallManager.class, "callManager");
        reset(WifiAutoConnectManager.class, "wifiAutoConnectManager");
        reset(AppUpgradeManager.class, "appUpgradeManager");
        reset(VAppManager.class, "instance");
        reset(VPIMClient.class, "instance");
        reset(PushMessageDispatcher.class, "instance");
        reset(ReadMsgManager.class, "readMsgManager");
        reset(DownloadManager.class, "sDownloadManager");
        reset(NemoSDK.class, "instance");
        MeetingMessageType.MEETING_MSG_CALL_STATE = MeetingMessageType.MEETING_MSG_CALL_STATE_DISCONNECTED;
        // the device's cameras (the conferencing SDK opens one when a call starts)
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The process ends, and the conferencing SDK's threads with it (the next test's SDK makes its own): left
     * running, a call step they still hold would meet the next test's device (its cameras reset).
     */
    static void endProcess() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread
                    && ("CallModuleThread".equals(thread.getName()) || "CameraHolderThread".equals(thread.getName()))) {
                ((HandlerThread) thread).quit();
                thread.join(2000);
            }
        }
    }

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the activity that the manifest names as launcher. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(intent);
    }

    /** Creates, starts and shows the activity that {@code intent} names (by class, or by an action of the manifest). */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertTrue("no activity in the manifest for " + intent, found != null);
            intent = new Intent(intent).setClassName(found.activityInfo.packageName, found.activityInfo.name);
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Lets the main thread run (and its clock go on) until {@code condition} holds, for 15 s of real time at most. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits for {@code from} to start another activity, and opens it. */
    static Activity next(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("a screen after " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = Shadows.shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return open(started[0]);
    }

    static void type(Activity activity, int id, String text) {
        TextView view = (TextView) activity.findViewById(id);
        view.requestFocus();
        view.setText(text);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.requestFocus();
        view.performClick();
    }

    /** Logs zhangsan in from the launcher, opens the work tab and waits for the server's apps. */
    static RecyclerView workTab() throws Exception {
        final LoginActivity login = (LoginActivity) next(launch());
        type(login, R.id.et_login_account, "zhangsan");
        type(login, R.id.et_login_pwd, "123456");
        waitFor("the code probe's answer", () -> !login.isFirstTimeLoadValidCode);
        click(login, R.id.btn_login_login);
        final Activity main = next(login);
        ((LinearLayout) main.findViewById(R.id.main_tab_bar)).getChildAt(2)
                .performClick();
        waitFor("the work tab", () -> main.findViewById(R.id.rv_work_apps) != null);
        final RecyclerView apps =
                (RecyclerView) main.findViewById(R.id.rv_work_apps);
        waitFor("the apps", () -> apps.getAdapter().getItemCount() > 0 && apps.getChildCount() > 0);
        return apps;
    }

    /** The name the work tab shows at that position. */
    static String appName(RecyclerView apps, int position) {
        return ((TextView) apps.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tv_app_name)).getText().toString();
    }

    /** Taps the app of that name in the work tab. */
    static void tapApp(RecyclerView apps, String name) {
        for (int i = 0; i < apps.getAdapter().getItemCount(); i++) {
            if (name.equals(appName(apps, i))) {
                apps.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no app " + name);
    }

    /** Logs in, taps the work tab's app of that name and opens the screen it starts. */
    static Activity openWorkApp(String name) throws Exception {
        RecyclerView apps = workTab();
        tapApp(apps, name);
        return next((Activity) apps.getContext());
    }

    /**
     * Opens the work tab's H5 app of that name; what the work tab started for a result (this screen) is not one of
     * the page's.
     */
    static H5Activity openH5App(String name) throws Exception {
        H5Activity h5 = (H5Activity) openWorkApp(name);
        while (Shadows.shadowOf(h5).getNextStartedActivityForResult() != null) {
            // the work tab's start of this screen
        }
        return h5;
    }

    /** What a page's call of service.action(args) gets back: the results its CallbackContext is sent (so far). */
    static List<PluginResult> callPlugin(H5Activity h5, String service, String action, String args) throws Exception {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) field.get(h5);
        final List<PluginResult> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        CallbackContext callback = new CallbackContext(service + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
                super.sendPluginResult(result);
            }
        };
        webView.getPluginManager().getPlugin(service).execute(action, args, callback);
        return results;
    }

    /** Opens the toolbar panel (if closed) and taps the app of that name. */
    static void tapToolbarApp(ChatActivity chat, String name) {
        if (chat.findViewById(R.id.layout_chat_panel).getVisibility() != View.VISIBLE) {
            AppRun.click(chat, R.id.btn_chat_more);
        }
        ViewPager pager = (ViewPager) chat.findViewById(R.id.vg_inputpanel_page);
        PagerAdapter pages = pager.getAdapter();
        for (int i = 0; i < pages.getCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            ((View) pages.instantiateItem(pager, i)).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                ((View) found.get(0).getParent()).performClick();
                return;
            }
        }
        throw new AssertionError("no toolbar app " + name);
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs zhangsan (1001) in from the launcher; his push service gets its client id, which the server then holds. */
    static Activity logIn(final BackendServer backend) throws Exception {
        LoginActivity login = (LoginActivity) next(launch());
        type(login, R.id.et_login_account, "zhangsan");
        type(login, R.id.et_login_pwd, "123456");
        waitFor("the code probe's answer", () -> !login.isFirstTimeLoadValidCode);
        click(login, R.id.btn_login_login);
        Activity main = next(login);
        waitFor("the stored user", () -> VPClient.getDao(MpUsers.class).queryForId(1001L) != null);
        runStartedPushServices();
        waitFor("the push channel at the server", () -> {
            synchronized (backend) {
                return pushChannel().equals(server.Store.str(backend.getStore().find("users", "userId", 1001L), "pushChannelId"));
            }
        });
        return main;
    }

    /** Runs the push intent service for the intents the app started it with (as Android would). */
    static void runStartedPushServices() {
        ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent started;
        while ((started = shadow.getNextStartedService()) != null) {
            if (MyPushMessageService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildIntentService(MyPushMessageService.class, started).create().handleIntent();
            }
        }
    }

    static String pushChannel() {
        return SharedPreferencesUtils.getString(MyPushMessageService.PUSH_CLIENT_ID, "");
    }

    /** Delivers what the server's outbox holds for this app's push channel, as the push SDK would. */
    static void deliverPushes(BackendServer backend) throws Exception {
        List<String> payloads = new ArrayList<>();
        synchronized (backend) {
            Iterator<JsonObject> it = backend.getStore().list("pushes").iterator();
            while (it.hasNext()) {
                JsonObject push = it.next();
                if (pushChannel().equals(server.Store.str(push, "pushChannelId"))) {
                    payloads.add(server.Store.str(push, "payload"));
                    it.remove();
                }
            }
        }
        assertFalse("no push for the app", payloads.isEmpty());
        for (String payload : payloads) {
            deliverPush(payload);
        }
    }

    static void deliverPush(String payload) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPushMessageService.class);
        intent.putExtra(GTIntentService.EXTRA_ACTION, GTIntentService.ACTION_MESSAGE_DATA);
        intent.putExtra(GTIntentService.EXTRA_PAYLOAD, payload.getBytes(StandardCharsets.UTF_8));
        Robolectric.buildIntentService(MyPushMessageService.class, intent).create().handleIntent();
    }


    /** Another user's app, talking to the backend stand-in directly. */
    static final class Peer {
        private final long userId;
        private String session;

        private Peer(long userId) {
            this.userId = userId;
        }

        static Peer logIn(String userCode) throws Exception {
            Peer peer = new Peer(0);
            JsonObject reply = peer.call("com.dorlaria.login.svr.login.login.ext",
                    "{\"user\":{\"userCode\":\"" + userCode + "\",\"password\":\"123456\"}}");
            Peer loggedIn = new Peer(reply.getAsJsonObject("user").get("userId").getAsLong());
            loggedIn.session = peer.session;
            return loggedIn;
        }

        void send(String moduleType, long toId, String text) throws Exception {
            send(moduleType, toId, "TEXT", text, text);
        }

        /** Sends a message of the type as the peer's app would; answers its msgId. */
        long send(String moduleType, long toId, String msgType, String content, String displayText) throws Exception {
            JsonObject message = new JsonObject();
            message.addProperty("clientId", userId + "-" + System.nanoTime());
            message.addProperty("fromId", userId);
            message.addProperty("toId", toId);
            if ("GROUP".equals(moduleType)) {
                message.addProperty("groupId", toId);
            }
            message.addProperty("moduleType", moduleType);
            message.addProperty("msgType", msgType);
            message.addProperty("messageContent", content);
            message.addProperty("displayText", displayText);
            JsonObject body = new JsonObject();
            body.addProperty("userId", userId);
            body.add("message", message);
            return call("com.dorlaria.msg.svr.sendMessage.biz.ext", body.toString()).get("msgId").getAsLong();
        }

        /** Calls the service as the peer's app; the server must accept it. */
        JsonObject call(String service, String body) throws Exception {
            JsonObject reply = post(service, body);
            assertEquals(reply.toString(), "S", reply.get("errCode").getAsString());
            return reply;
        }

        /** Calls the service as the peer's app; answers its reply. */
        JsonObject post(String service, String body) throws Exception {
            HttpURLConnection http = (HttpURLConnection) new URL("http://server.example:5288/seapp/" + service).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            if (session != null) {
                http.setRequestProperty("vsessionid", session);
            }
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
            }
            if (http.getHeaderField("vsessionid") != null) {
                session = http.getHeaderField("vsessionid");
            }
            return JsonParser.parseString(new String(buf.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
