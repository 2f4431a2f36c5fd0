/*
 * Drives the app end to end under Robolectric, from the launcher through login to the mine tab's
 * settings, then checks what the platform shadows recorded: started activities, toasts,
 * notifications, overlay windows, Wi-Fi configurations and the process kill. The private helpers
 * chain together: logIn gives the main screen, openSettings turns that into the settings screen,
 * and restart starts a fresh process for the remembered user so that only persisted choices
 * survive. State passes between steps through the app's own shared preferences and user database,
 * and through the backend field inherited from AppTestBase. A test that checks persistence calls
 * restart only after making its change; restart itself waits until the user's row is stored.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.file.FilePathConstants;
import com.dorlaria.manager.AppUpgradeManager;
import com.dorlaria.manager.MsgNoticeUtil;
import com.dorlaria.mine.AboutActivity;
import com.dorlaria.mine.BanNoticeActivity;
import com.dorlaria.mine.GestureUnLockActivity;
import com.dorlaria.plugin.beans.gen.MpTelContactsV;
import com.dorlaria.utils.SharedPreferencesUtils;
import com.dorlaria.widget.GestureLockView;
import com.dorlaria.widget.VplusDialialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.PgyerServer;

/**
 * The "mine" tab and its settings, the app lock, the upgrade, message alerts, caller ID and company Wi-Fi, from
 * the launcher against the backend stand-in (user zhangsan; lisi's number 13900000002 is in the phone book).
 */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest extends AppTestBase {
    /**
     * The download address that the About screen's QR code must encode; updateAnswer also uses it
     * as the URL in the "already latest" case.
     */
    private static final String UPDATE_URL = "http://server.example:5288/download/workplace_v_1.1.apk";

    /**
     * All system-service lookups go through this one application, so the shadows the tests read
     * are the same instances the app wrote to.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** From the launcher through the login screen, as zhangsan; gives the main screen. */
    private static MainActivity logIn() throws Exception {
        // Follows the launcher to the screen it starts; the cast fails at once if that screen is
        // not the full login screen, for example when a user is already remembered.
        final LoginActivity login = (LoginActivity) AppRun.next(AppRun.launch());
        AppRun.type(login, R.id.et_login_account, "zhangsan");
        AppRun.type(login, R.id.et_login_pwd, "123456");
        // Clicking login before the screen's verification-code probe has answered would race with
        // it, so this waits until the screen clears its first-load flag.
        AppRun.waitFor("the code probe's answer", () -> !login.isFirstTimeLoadValidCode);
        AppRun.click(login, R.id.btn_login_login);
        // The login click must start the main screen; a refused login fails here on the cast or on
        // the next step.
        return (MainActivity) AppRun.next(login);
    }

    /** A new start of the app by the remembered user: the main screen, once the user's row is stored. */
    private static MainActivity restart() throws Exception {
        // Waits for user row 1001, the logged-in account, to be stored; without it the new process
        // would find no remembered user and open a login screen instead of the main screen.
        AppRun.waitFor("the stored user", () -> VPClient.getDao(com.dorlaria.beans.gen.MpUsers.class).queryForId(1001L) != null);
        // Drops in-memory state, so whatever a test asserts after this was read back from storage.
        AppRun.newProcess();
        // The relaunch must land on the main screen; when a lock is set, tests read the lock
        // screen as the next activity started from it.
        return (MainActivity) AppRun.next(AppRun.launch());
    }

    /** The "mine" tab, then its settings entry. */
    private static SIESettingActivity openSettings(MainActivity main) throws Exception {
        ((LinearLayout) main.findViewById(R.id.main_tab_bar)).getChildAt(3).performClick();
        // The tab's content appears asynchronously, so this waits for the settings entry before
        // touching it; child 3 of the tab bar is the fourth tab.
        AppRun.waitFor("the mine tab", () -> main.findViewById(R.id.txt_mine_setting) != null);
        // The name shown on the tab confirms which account is logged in before any setting is
        // changed.
        assertEquals("张三", ((TextView) main.findViewById(R.id.txt_mine_name)).getText().toString());
        AppRun.click(main, R.id.txt_mine_setting);
        return (SIESettingActivity) AppRun.next(main);
    }

    /** Draws a gesture through the points (0..8, row by row) with one finger. */
    private static void draw(GestureLockView view, int... points) {
        // Every event shares one down time so the view sees a single stroke; coordinates come from
        // the view's own point centres, so they follow its layout.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            float[] c = view.pointCenter(points[i]);
            // The first point is ACTION_DOWN and the rest ACTION_MOVE; for 0,1,2,5 that is a down
            // on 0, then moves to 1, 2 and 5.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, c[0], c[1], 0));
        }
        // ACTION_UP repeats the last point's centre, ending the stroke where it last moved; an
        // empty points array throws here.
        float[] c = view.pointCenter(points[points.length - 1]);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, c[0], c[1], 0));
    }

    private static GestureLockView gestureView(Activity screen) throws Exception {
        final GestureLockView view = (GestureLockView) screen.findViewById(R.id.gesture_lock_view);
        // Point centres depend on the view's size; before layout the width is 0 and every centre
        // would fall on the same spot.
        AppRun.waitFor("the gesture grid laid out", () -> view.getWidth() > 0);
        return view;
    }

    /** Sets the gesture 0-1-2-5 from the settings, drawn twice. */
    private static void setGesture(SIESettingActivity settings) throws Exception {
        // Ticking the gesture box opens the gesture-setting screen instead of just toggling a
        // preference.
        AppRun.click(settings, R.id.cb_setting_gesture);
        Activity set = AppRun.next(settings);
        assertEquals(GestureUnLockActivity.class, set.getClass());
        // The pattern is drawn twice, as an entry and a confirmation; only a matching second draw
        // finishes the screen with the success toast.
        draw(gestureView(set), 0, 1, 2, 5);
        draw(gestureView(set), 0, 1, 2, 5);
        assertTrue(set.isFinishing());
        assertEquals("手势密码设置成功", AppRun.lastToast());
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns every notification the shadow manager has recorded, across all IDs; the alert
        // test cancels earlier ones so that index 0 is the newest.
        return Shadows.shadowOf(nm).getAllNotifications();
    }

    /** A new single-chat message reaches the alerts, as the push dispatcher hands it on. */
    private static void newMessageArrives() {
        // Sender 1002 is the other seeded user, and the module type marks the message as a single
        // chat; the call goes straight to the alert utility, bypassing push delivery.
        MpMsgHis msg = new MpMsgHis();
        msg.moduleType = "SINGLE";
        msg.fromId = 1002;
        msg.displayText = "你好";
        MsgNoticeUtil.getInstance().showMsgHisNoticication(app(), msg);
    }

    private static List<View> overlays() {
        // The shadow window manager lists the views added to windows, which is where the caller-ID
        // card appears as an overlay.
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static View incomingCard() {
        // Returns the first overlay that contains the incoming-name view, or null when no caller
        // card is showing.
        for (View v : overlays()) {
            if (v.findViewById(R.id.text_incoming_name) != null) {
                return v;
            }
        }
        return null;
    }

    private static JSONObject updateAnswer(String buildVersion, String buildVersionNo, String url) throws Exception {
        // Builds the answer the upgrade manager parses: code 0 and a data object with the download
        // URL, version name, build number and description; the description matches the text the
        // dialog test checks.
        JSONObject data = new JSONObject().put("downloadURL", url).put("buildVersion", buildVersion)
                .put("buildVersionNo", buildVersionNo).put("buildUpdateDescription", "修复了消息提醒的问题")
                .put("buildShortcutUrl", "");
        return new JSONObject().put("code", 0).put("message", "").put("data", data);
    }

    // ---- Log out, exit ----

    @Test
    public void logoutFromSettingsOpensTheRememberedUsersLogin() throws Exception {
        SIESettingActivity settings = openSettings(logIn());
        // Logging out must leave the settings screen finished, open the remembered user's login,
        // clear the current user and empty the stored password.
        AppRun.click(settings, R.id.btn_setting_logout);
        assertEquals(LoginUserActivity.class, AppRun.next(settings).getClass());
        assertTrue(settings.isFinishing());
        assertNull(VPClient.getInstance().getCurrentUser());
        // The default "x" makes a missing key fail the check, so the assertion proves an empty
        // value was actually stored.
        assertEquals("", SharedPreferencesUtils.getString("userPwd", "x"));
    }

    @Test
    public void exitFromSettingsClosesTheScreensAndEndsTheProcess() throws Exception {
        MainActivity main = logIn();
        SIESettingActivity settings = openSettings(main);
        AppRun.click(settings, R.id.btn_setting_exit);
        assertTrue(settings.isFinishing());
        assertTrue(main.isFinishing());
        // ShadowProcess records the kill instead of ending the test JVM, so the assertion can
        // check that the exit reached the process level.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    // ---- About ----

    @Test
    public void aboutShowsTheVersionAndAQrCodeOfTheDownloadUrl() throws Exception {
        SIESettingActivity settings = openSettings(logIn());
        AppRun.click(settings, R.id.txt_setting_about);
        AboutActivity about = (AboutActivity) AppRun.next(settings);
        assertEquals("Workplace 1.0", ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
        final ImageView qr = (ImageView) about.findViewById(R.id.img_about_qrcode);
        // The QR image is set some time after the screen opens, so this waits until the view holds
        // a bitmap drawable.
        AppRun.waitFor("the QR code", () -> qr.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Copies the pixels row by row with stride equal to the width, the packed int array that
        // RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // ZXing reads the drawn code: HybridBinarizer turns luminance into black and white and
        // QRCodeReader decodes it, so the test checks the image content, not just that an image
        // exists.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals(UPDATE_URL, text);
    }

    // ---- Do-not-disturb ----

    private static BanNoticeActivity openBanNotice(SIESettingActivity settings) throws Exception {
        AppRun.click(settings, R.id.txt_setting_bannotice);
        return (BanNoticeActivity) AppRun.next(settings);
    }

    private static void choose(BanNoticeActivity screen, int item) {
        AppRun.click(screen, R.id.reallayout_bannotice_title);
        // The time-slot choice is shown as a support AlertDialog list; item is the index of the
        // option to click.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // There are exactly three options; the tests use index 0 for the all-day silence and index
        // 1 for the nightly slot.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        // performItemClick with a null view still calls the list's item-click listener for that
        // position.
        dialog.getListView().performItemClick(null, item, item);
    }

    @Test
    public void doNotDisturbTimeSlotIsKeptForTheUserOverARestart() throws Exception {
        BanNoticeActivity screen = openBanNotice(openSettings(logIn()));
        assertEquals("已关闭", ((TextView) screen.findViewById(R.id.text_bannotice_status)).getText().toString());
        choose(screen, 1);
        assertEquals("已开启", ((TextView) screen.findViewById(R.id.text_bannotice_status)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.reallayout_bannotice_info).getVisibility());
        // The choice is saved as JSON in the newMsgNotice preference with the user code inside, so
        // each user's setting is kept apart.
        assertTrue(SharedPreferencesUtils.getString("newMsgNotice", "").contains("\"userCode\":\"zhangsan\""));

        // After a restart the screen must rebuild the status and the nightly time text from that
        // preference alone.
        BanNoticeActivity again = openBanNotice(openSettings(restart()));
        assertEquals("已开启", ((TextView) again.findViewById(R.id.text_bannotice_status)).getText().toString());
        assertEquals("每天 22:00 至次日 09:00", ((TextView) again.findViewById(R.id.text_bannotice_info)).getText().toString());
        // The alert module reads back the same stored choice after the restart, so new messages
        // obey it without the screen being opened.
        assertEquals("I", MsgNoticeUtil.getInstance().getStatusBanNotice());
    }

    @Test
    public void doNotDisturbAllDaySilencesNewMessages() throws Exception {
        // Choosing index 0 must silence alerts completely: a message arriving afterwards leaves no
        // notification at all.
        choose(openBanNotice(openSettings(logIn())), 0);
        newMessageArrives();
        assertTrue(notifications().isEmpty());
    }

    // ---- Gesture lock ----

    @Test
    public void gestureLockComesFirstOnTheNextStartAndRefusesAWrongGesture() throws Exception {
        SIESettingActivity settings = openSettings(logIn());
        // setGesture already asserts the success toast, so the lock exists before the restart.
        setGesture(settings);

        MainActivity main = restart();
        // With a gesture set, the main screen starts the lock screen at once on a fresh start.
        Activity lock = AppRun.next(main);
        assertEquals(GestureUnLockActivity.class, lock.getClass());
        // 0-3-6-7 differs from the stored 0-1-2-5, so the lock shows an error toast and stays
        // open; the right pattern then finishes it.
        draw(gestureView(lock), 0, 3, 6, 7);
        assertEquals("手势密码错误，请重新绘制", AppRun.lastToast());
        assertFalse(lock.isFinishing());
        draw(gestureView(lock), 0, 1, 2, 5);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void aGestureOfFewerThanFourPointsIsNotSet() throws Exception {
        SIESettingActivity settings = openSettings(logIn());
        AppRun.click(settings, R.id.cb_setting_gesture);
        Activity set = AppRun.next(settings);
        // Three points are below the four-point minimum: the tip is shown, the screen stays open
        // and no lock is stored for the user.
        draw(gestureView(set), 0, 1, 2);
        assertEquals("至少连接4个点，请重新绘制", ((TextView) set.findViewById(R.id.txt_gesture_tip)).getText().toString());
        assertFalse(set.isFinishing());
        assertFalse(com.dorlaria.utils.GestureLockUtil.getInstance().isLocked("zhangsan"));
    }

    @Test
    public void forgottenGestureLogsInWithThePasswordAndClearsTheLock() throws Exception {
        setGesture(openSettings(logIn()));
        Activity lock = AppRun.next(restart());
        // The forget link leads to the password login for the remembered user rather than to the
        // full login screen.
        AppRun.click(lock, R.id.txt_gesture_forget);
        final LoginUserActivity loginUser = (LoginUserActivity) AppRun.next(lock);
        // Same probe wait as in logIn, for the same race.
        AppRun.waitFor("the code probe's answer", () -> !loginUser.isFirstTimeLoadValidCode);
        AppRun.type(loginUser, R.id.et_login_pwd, "123456");
        AppRun.click(loginUser, R.id.btn_login_user_login);
        assertEquals(MainActivity.class, AppRun.next(loginUser).getClass());
        // Logging in with the password clears the gesture lock, and no lock screen is started
        // after the main screen.
        assertFalse(com.dorlaria.utils.GestureLockUtil.getInstance().isLocked("zhangsan"));
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void fingerprintLockIsRefusedWithoutASensor() throws Exception {
        // The default fingerprint shadow reports no hardware, so the tick is refused with a toast,
        // the box stays unchecked and no screen opens.
        SIESettingActivity settings = openSettings(logIn());
        AppRun.click(settings, R.id.cb_setting_fingerprint);
        assertEquals("本设备不支持指纹解锁", AppRun.lastToast());
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_setting_fingerprint)).isChecked());
        assertNull(Shadows.shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void fingerprintLockOnADeviceWithASensorIsAskedOnTheNextStart() throws Exception {
        // The host's part: this device has a fingerprint sensor and one enrolled finger.
        ShadowFingerprintManager fm = Shadow.extract(app().getSystemService(Context.FINGERPRINT_SERVICE));
        fm.setIsHardwareDetected(true);
        fm.setDefaultFingerprints(1);
        SIESettingActivity settings = openSettings(logIn());
        AppRun.click(settings, R.id.cb_setting_fingerprint);
        Activity set = AppRun.next(settings);
        // Reports a successful scan to the enrolling screen's listener; that success finishes the
        // screen with the enabled toast.
        fm.authenticationSucceeds();
        assertTrue(set.isFinishing());
        assertEquals("指纹解锁已开启", AppRun.lastToast());

        Activity lock = AppRun.next(restart());
        assertEquals(com.dorlaria.mine.FingerprintUnLockActivity.class, lock.getClass());
        // A failed scan leaves the lock screen open with its tip; only the following success
        // finishes it.
        fm.authenticationFails();
        assertEquals("指纹不匹配，请重试", ((TextView) lock.findViewById(R.id.txt_fingerprint_tip)).getText().toString());
        assertFalse(lock.isFinishing());
        fm.authenticationSucceeds();
        assertTrue(lock.isFinishing());
    }

    // ---- Upgrade ----

    /** The distribution service's stand-in answers the check from the version records: 1.1 is offered. */
    @Test
    public void theUpdateCheckOffersTheNewerVersionAndDownloadsIt() throws Exception {
        SIESettingActivity settings = openSettings(logIn());
        // Starts the HTTP server the update check queries; the finally block stops it even when
        // the wait times out, and it is only needed until the dialog appears.
        PgyerServer pgyer = PgyerServer.start(backend);
        try {
            AppRun.click(settings, R.id.txt_setting_check_version);
            AppRun.waitFor("the upgrade dialog", () -> ShadowDialog.getLatestDialog() instanceof VplusDialialog);
        } finally {
            pgyer.stop();
        }
        VplusDialialog dialog = (VplusDialialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("修复了消息提醒的问题", ((TextView) dialog.findViewById(R.id.text_dialog_update_content)).getText().toString());
        // The positive button starts the download of the offered version.
        dialog.getPositiveButton().performClick();

        // Expected download target: the apk folder under the app root, with a file name built from
        // version 1.1.
        final File apk = new File(FilePathConstants.APP_ROOT_PATH + "/apk/", "Workplace_v_1.1.apk");
        final Intent[] install = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array keeps the one found
        // for the checks below.
        AppRun.waitFor("the install screen", () -> (install[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The install intent must carry a FileProvider content URI with the authority
        // "<package>.fileprovider".
        assertEquals(FileProvider.getUriForFile(app(), app().getPackageName() + ".fileprovider", apk), install[0].getData());
        try (ZipFile zip = new ZipFile(apk)) {
            // Reading assets/version.json from the downloaded zip proves the whole file arrived
            // and that it is build 1.1.
            String version = new String(zip.getInputStream(zip.getEntry("assets/version.json")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(version, version.contains("\"versionName\":\"1.1\""));
        }
    }

    @Test
    public void anAnswerWithoutANewerVersionSaysItIsTheLatest() throws Exception {
        SIESettingActivity settings = openSettings(logIn());
        // The current dialog is captured first, so the identity check below proves no new dialog
        // was shown.
        Dialog before = ShadowDialog.getLatestDialog();
        // Version 1.0, build 1 is not newer than the installed 1.0, so the manager only shows the
        // "already latest" toast.
        AppUpgradeManager.getInstance().toParseUpgradeResult(settings, updateAnswer("1.0", "1", UPDATE_URL), true, false);
        assertEquals("当前已是最新版本", AppRun.lastToast());
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void aDownloadThatFailsIsReportedInTheNotification() throws Exception {
        SIESettingActivity settings = openSettings(logIn());
        // Version 1.2, build 3 is newer, so the dialog is offered; the download from this URL is
        // expected to fail.
        AppUpgradeManager.getInstance().toParseUpgradeResult(settings,
                updateAnswer("1.2", "3", "http://server.example:5288/download/workplace_v_1.2.apk"), true, false);
        ((VplusDialialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        AppRun.waitFor("the error notification", () -> {
            for (Notification n : notifications()) {
                // Accepts the failure text as either the content text or the ticker;
                // String.valueOf turns a missing value into "null", so the comparison cannot
                // throw.
                if ("新版本下载失败".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                        || "新版本下载失败".equals(String.valueOf(n.tickerText))) {
                    return true;
                }
            }
            return false;
        });
        // A failed download must not leave a partial file behind.
        assertFalse(new File(FilePathConstants.APP_ROOT_PATH + "/apk/", "Workplace_v_1.2.apk").exists());
    }

    // ---- New-message notification ----

    @Test
    public void newMessageAlertFollowsTheUsersSoundAndVibrationSettings() throws Exception {
        MainActivity main = logIn();
        newMessageArrives();
        // With default settings the alert uses the app's raw alert sound URI and the vibration
        // pattern 0,100,200,300, meaning no wait, 100 ms on, 200 ms off and 300 ms on.
        Notification first = notifications().get(0);
        assertEquals("android.resource://" + app().getPackageName() + "/" + com.dorlaria.R.raw.alert, String.valueOf(first.sound));
        assertArrayEquals(new long[]{0, 100, 200, 300}, first.vibrate);

        SIESettingActivity settings = openSettings(main);
        // Turning sound off, then restarting, makes the alert module read the setting from
        // storage; cancelAll clears the first alert so index 0 is the new one.
        AppRun.click(settings, R.id.cb_setting_voice);
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_setting_voice)).isChecked());
        restart();
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        newMessageArrives();
        Notification second = notifications().get(0);
        assertNull(second.sound);
        // The sound must be off both ways: no explicit sound and no DEFAULT_SOUND bit, while the
        // vibration pattern stays the same.
        assertEquals(0, second.defaults & Notification.DEFAULT_SOUND);
        assertArrayEquals(new long[]{0, 100, 200, 300}, second.vibrate);
    }

    // ---- Caller ID ----

    private static void turnOnCallerId(MainActivity main) throws Exception {
        SIESettingActivity settings = openSettings(main);
        AppRun.click(settings, R.id.cb_setting_incoming);
        // Grants the overlay permission that the caller card's window needs.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static void ring(String number) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Sets the ringing state with the caller's number, which the shadow passes on to the
        // phone-state listeners.
        Shadows.shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
    }

    @Test
    public void anIncomingCallFromAColleagueShowsTheirNameAndDepartment() throws Exception {
        MainActivity main = logIn();
        turnOnCallerId(main);
        // The phone book is stored in the background under the number as its key; ringing before
        // then could find no entry.
        AppRun.waitFor("the phone book stored", () ->
                VPClient.<MpTelContactsV, String>getDao(MpTelContactsV.class).queryForId("13900000002") != null);
        ring("13900000002");
        AppRun.waitFor("the caller card", () -> incomingCard() != null);
        View card = incomingCard();
        assertEquals("李四", ((TextView) card.findViewById(R.id.text_incoming_name)).getText().toString());
        assertEquals("（多拉利亚科技有限公司-市场部）",
                ((TextView) card.findViewById(R.id.text_incoming_department)).getText().toString());
        // The card is a system-alert window added over other apps, not a view inside an activity.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                ((WindowManager.LayoutParams) card.getLayoutParams()).type);

        // The close button must remove the card from the window manager.
        card.findViewById(R.id.img_incoming_exit).performClick();
        assertNull(incomingCard());
    }

    @Test
    public void aNumberOutsideThePhoneBookShowsNoCard() throws Exception {
        turnOnCallerId(logIn());
        ring("13700000009");
        // When nothing is meant to appear there is no condition to wait on, so the test waits a
        // fixed second for the lookup and then checks that there is still no card.
        final long until = System.currentTimeMillis() + 1000;
        AppRun.waitFor("a second for the server's answer", () -> System.currentTimeMillis() > until);
        assertNull(incomingCard());
    }

    // ---- Company Wi-Fi ----

    @Test
    public void companyWifiInRangeIsOfferedAndAddedToTheDevicesNetworks() throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> inRange = new ArrayList<>();
        // One scanned network: WPA2-PSK, signal -50 dBm, at 2412 MHz (channel 1).
        inRange.add(ShadowScanResult.newInstance("Dorlaria-Office", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412));
        Shadows.shadowOf(wifi).setScanResults(inRange);

        logIn();
        // After login the app asks whether to add the company network it sees in range; the
        // positive button accepts.
        AppRun.waitFor("the Wi-Fi question", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        final android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor("the answer taken", () -> !dialog.isShowing());

        List<String> ssids = new ArrayList<>();
        WifiConfiguration office = null;
        // WifiConfiguration keeps SSIDs inside double quotes, which is why every comparison uses
        // the quoted form.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            ssids.add(c.SSID);
            if ("\"Dorlaria-Office\"".equals(c.SSID)) {
                office = c;
            }
        }
        // Both networks must be configured, although only one was in range.
        assertTrue(ssids.toString(), ssids.contains("\"Dorlaria-Office\"") && ssids.contains("\"Dorlaria-Guest\""));
        assertNotNull(office);
        // The passphrase is quoted as WifiConfiguration requires for an ASCII key, and key
        // management must be WPA_PSK.
        assertEquals("\"dorlaria2024\"", office.preSharedKey);
        assertTrue(office.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // The first element of the last enabled pair is the network id; looking it up must give
        // the office network, proving it was enabled, not only added.
        int enabled = Shadows.shadowOf(wifi).getLastEnabledNetwork().first;
        assertEquals("\"Dorlaria-Office\"", Shadows.shadowOf(wifi).getWifiConfiguration(enabled).SSID);
    }
}
