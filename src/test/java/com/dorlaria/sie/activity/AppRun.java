package com.dorlaria.sie.activity;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.utils.SharedPreferencesUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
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
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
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

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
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
}
