/*
 * Drives zhangsan's app under Robolectric through instant-meeting calls and checks each outcome in
 * two places: the backend's store and the conferencing SDK's call statistics. Some tests place the
 * call from the app's meeting list, where lisi then answers through the services. Others have a
 * peer send the meeting, after which the queued pushes are delivered to the app. The screens
 * started outside any activity are taken from the application's started-activity queue, and every
 * store read or edit takes the lock on `backend`. The @Before hook records each media player so
 * that ringing can be checked. The @After hook removes what the tests added and keeps the seeded
 * meeting.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.xiaoyu.bean.MeetingMessageType;
import com.chinasie.vchatplus.project022.R;
import com.dorlaria.file.FilePathConstants;
import com.dorlaria.meeting.activity.MeetingCallActivity;
import com.dorlaria.meeting.activity.MeetingRespondActivity;
import com.dorlaria.meeting.activity.MeetingVideoActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvirex.sdk.otf.NemoSDK;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.Store;

/**
 * Meeting calls: an instant meeting rings its member, who accepts (both in the video meeting, the call
 * connected through the conferencing SDK's code), rejects, or is busy in another meeting; in the meeting the owner
 * mutes, switches camera and mode, invites, removes and urges members, takes the roll-call shot and hangs up.
 * zhangsan's app runs; lisi and wangwu are the backend stand-in called directly.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingCallJobsTest extends AppTestBase {

    @Before
    public void newSdk() throws Exception {
        // Gives every data source 600000 ms of media info with no preparation delay, so that
        // ShadowMediaPlayer can prepare and start the app's ring tones.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The listener is static, while `players` belongs to this test instance, so the @After
        // hook detaches it again.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The media players the app made (the ring tones). */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    private void assertRinging() {
        // Only the most recently created player is checked, and the call throws if the app has
        // created no player yet.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    /** Drops what the tests made: the seeded meeting stays. */
    @After
    public void dropMeetings() {
        ShadowMediaPlayer.setCreateListener(null);
        synchronized (backend) {
            // Keeps only meeting 1; every meeting the tests create gets a new id.
            backend.getStore().list("meetings").removeIf(m -> Store.num(m, "meetingId") != 1);
            backend.getStore().list("meetingMembers").clear();
            backend.getStore().list("meetingPresents").clear();
            // Removes only message types starting with MEETING, so MEETINGCALL, MEETINGRESPOND and
            // MEETINGCMD rows go while other messages stay.
            backend.getStore().list("messages").removeIf(m -> Store.str(m, "msgType").startsWith("MEETING"));
            backend.getStore().list("pushes").clear();
            // Removes the quota row that inAMeetingAnotherInvitationIsAnsweredBusy adds for wangwu
            // (1003).
            backend.getStore().list("meetingQuotas").removeIf(q -> Store.num(q, "userId") == 1003);
        }
    }

    // ---- steps

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Advances the main looper by 200 ms of virtual time, so that posted or delayed UI work
        // such as dialogs and popups runs before the next lookup.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** From the main screen: the work tab's "我的会议". */
    private static FragmentActivity meetingList(Activity main) throws Exception {
        ((LinearLayout) main.findViewById(R.id.main_tab_bar)).getChildAt(2).performClick();
        // The tab's content is built after the click, so the list must exist before it is read.
        AppRun.waitFor("the work tab", () -> main.findViewById(R.id.rv_work_apps) != null);
        RecyclerView apps = (RecyclerView) main.findViewById(R.id.rv_work_apps);
        // tapApp needs laid-out item views, not only adapter items, so both counts must be above
        // zero.
        AppRun.waitFor("the apps", () -> apps.getAdapter().getItemCount() > 0 && apps.getChildCount() > 0);
        AppRun.tapApp(apps, "我的会议");
        return (FragmentActivity) AppRun.next(main);
    }

    /** zhangsan starts an instant meeting with the people from "我的会议": his ring screen. */
    private static MeetingCallActivity callFromList(Activity main, String subject, String... people) throws Exception {
        FragmentActivity list = meetingList(main);
        list.findViewById(R.id.send_meeting_img).performClick();
        // Lets the bottom sheet show, because getLatestDialog would otherwise return an older
        // dialog or null.
        idle();
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        MeetingListJobsTest.findText(sheet.getWindow().getDecorView(), list.getString(R.string.meeting_ss_menu)).performClick();
        Activity booking = AppRun.next(list);
        MeetingListJobsTest.pickContacts(booking, people);
        AppRun.type(booking, R.id.meeting_group_title, subject);
        AppRun.click(booking, R.id.call_group_meeting_tv);
        // Confirms the call dialog; only after that does the app start the ring screen, and it
        // starts it from outside this activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return (MeetingCallActivity) started(MeetingCallActivity.class);
    }

    private static JsonObject meeting(String subject) {
        synchronized (backend) {
            // Returns a copy, so the caller holds a snapshot that later store changes do not
            // alter; each test uses its own subject, so the first match is the test's meeting.
            return backend.getStore().find("meetings", "meetingSubject", subject).deepCopy();
        }
    }

    private static long id(JsonObject meeting) {
        return Store.num(meeting, "meetingId");
    }

    /** The meeting messages of that type that the server holds for the user. */
    private static List<JsonObject> messagesTo(long userId, String msgType) {
        List<JsonObject> found = new ArrayList<>();
        synchronized (backend) {
            // Returns the store's own objects rather than copies, which
            // anInvitationWithoutARemarkStillRings relies on to edit invitations in place.
            for (JsonObject m : backend.getStore().filter("messages", "toId", userId)) {
                if (msgType.equals(Store.str(m, "msgType"))) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    private static JsonObject member(long meetingId, long userId) {
        synchronized (backend) {
            for (JsonObject m : backend.getStore().filter("meetingMembers", "meetingId", meetingId)) {
                // Matches the member by user id within the meeting. Null means no such row, which
                // the removal step waits for.
                if (Store.num(m, "memberSourceId") == userId) {
                    return m.deepCopy();
                }
            }
        }
        return null;
    }

    /** The calls of the conferencing SDK's native layer (number, state, mode, mute). */
    private static List<JsonObject> sdkCalls() {
        List<JsonObject> calls = new ArrayList<>();
        // The statistics come back as a JSON array string, with one object per SDK call.
        for (com.google.gson.JsonElement e : JsonParser.parseString(
                NemoSDK.getInstance().getCallModule().getStatisticsInfo()).getAsJsonArray()) {
            calls.add(e.getAsJsonObject());
        }
        return calls;
    }

    /** The SDK's connected call to the meeting's conference number, or null. */
    private static JsonObject connectedCall(JsonObject meeting) {
        for (JsonObject call : sdkCalls()) {
            // Matches on the meeting's sourceMeetingId against the call's number and ignores calls
            // in any other state. A null result therefore serves both to wait for the connection
            // and to wait for the hang-up.
            if (Store.str(meeting, "sourceMeetingId").equals(Store.str(call, "number"))
                    && "CALL_STATE_CONNECTED".equals(Store.str(call, "state"))) {
                return call;
            }
        }
        return null;
    }

    /** The next screen that the app started (from a receiver: no activity of its own). */
    private static Activity started(Class<? extends Activity> type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        AppRun.waitFor(type.getSimpleName(), () -> {
            Intent next;
            // Drains the queue and drops intents of other screens. A dropped intent cannot be
            // fetched again, so the wanted screen must be the next of its type.
            while ((next = Shadows.shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        // Opens the matched intent through AppRun.open; found[0] is set, because waitFor only
        // returns once the lambda has returned true.
        return AppRun.open(found[0]);
    }

    /** A peer's instant meeting with these users: its id. */
    private static long instantMeeting(AppRun.Peer owner, String subject, long... members) throws Exception {
        JsonArray list = new JsonArray();
        for (long m : members) {
            JsonObject member = new JsonObject();
            // Each member is sent as just its memberSourceId.
            member.addProperty("memberSourceId", m);
            list.add(member);
        }
        JsonObject meeting = new JsonObject();
        meeting.addProperty("meetingSubject", subject);
        // The REALTIME remark is what the app reads as an instant meeting, shown by the ring
        // screens these meetings start.
        meeting.addProperty("meetingRemark", "REALTIME");
        meeting.addProperty("beginDate", -1);
        meeting.addProperty("duration", 60);
        JsonObject body = new JsonObject();
        body.add("meeting", meeting);
        body.add("members", list);
        // Returns the id from the response's meeting object, not from the request.
        return Store.num(owner.call("com.dorlaria.meeting.svr.sendMeeting.biz.ext", body.toString())
                .getAsJsonObject("meeting"), "meetingId");
    }

    /**
     * Service names are appended to this prefix, for example "accessMeeting.biz.ext".
     */
    private static final String SVR = "com.dorlaria.meeting.svr.";

    /** zhangsan rang by lisi: the invitation pushed to his app rings; he accepts and is in the video meeting. */
    private MeetingVideoActivity acceptLisisCall(String subject) throws Exception {
        AppRun.logIn(backend);
        AppRun.Peer lisi = AppRun.Peer.logIn("lisi");
        // 1001 is zhangsan, the logged-in user of the app, so the invitation is for him.
        long meetingId = instantMeeting(lisi, subject, 1001);
        // Nothing reaches the app until the queued pushes are delivered, so the respond screen
        // appears only after this call.
        AppRun.deliverPushes(backend);
        MeetingRespondActivity respond = (MeetingRespondActivity) started(MeetingRespondActivity.class);
        assertEquals("会议主题:" + subject, text(respond, R.id.user_title_tv));
        assertEquals("李四", text(respond, R.id.user_name_tv));
        assertRinging();
        // Accepting leads to the video screen, and the SDK then connects to the meeting's
        // conference number.
        AppRun.click(respond, R.id.meeting_agree_tv);
        MeetingVideoActivity video = (MeetingVideoActivity) AppRun.next(respond);
        JsonObject meeting = meeting(subject);
        AppRun.waitFor("the call connected", () -> connectedCall(meeting) != null);
        assertEquals(meetingId, id(meeting));
        return video;
    }

    // ---- An instant meeting rings its member; accepted, both are in the video meeting; rejected, the caller
    // sees it

    @Test
    public void instantMeetingRingsTheMemberWhoAcceptsAndBothAreInTheMeeting() throws Exception {
        Activity main = AppRun.logIn(backend);
        MeetingCallActivity ring = callFromList(main, "晨会", "李四");
        assertEquals("李四", text(ring, R.id.user_name_tv));
        assertEquals(ring.getString(R.string.meeting_you_are_waiting_now), text(ring, R.id.user_state_tv));
        assertRinging();
        JsonObject meeting = meeting("晨会");
        // lisi is 1002, and exactly one invitation is sent to him.
        assertEquals(1, messagesTo(1002, "MEETINGCALL").size());

        AppRun.Peer lisi = AppRun.Peer.logIn("lisi");
        // lisi accepts through the service; the push that this produces moves zhangsan from the
        // ring screen to the video screen.
        lisi.call(SVR + "accessMeeting.biz.ext", "{\"meetingId\":" + id(meeting) + "}");
        AppRun.deliverPushes(backend);
        MeetingVideoActivity video = (MeetingVideoActivity) AppRun.next(ring);
        AppRun.waitFor("the call connected", () -> connectedCall(meeting) != null);
        assertEquals(MeetingMessageType.MEETING_MSG_CALL_STATE_CONNECTED, MeetingMessageType.MEETING_MSG_CALL_STATE);
        assertEquals("晨会", ((TextView) video.findViewById(R.id.meeting_tv_title)).getText().toString());
        // Both members are flagged online ("Y") once the call is connected.
        assertEquals("Y", Store.str(member(id(meeting), 1002), "OL"));
        assertEquals("Y", Store.str(member(id(meeting), 1001), "OL"));
    }

    @Test
    public void theCallerSeesTheMembersRejection() throws Exception {
        Activity main = AppRun.logIn(backend);
        MeetingCallActivity ring = callFromList(main, "周会", "李四");
        AppRun.Peer lisi = AppRun.Peer.logIn("lisi");
        // "isBusy":"N" marks a plain rejection, not the busy answer.
        lisi.call(SVR + "rejectAccessMeeting.biz.ext", "{\"meetingId\":" + id(meeting("周会")) + ",\"isBusy\":\"N\"}");
        AppRun.deliverPushes(backend);
        AppRun.waitFor("the ring screen closed", ring::isFinishing);
        assertEquals(ring.getString(R.string.meeting_other_is_reject_now_call_later_str), AppRun.lastToast());
        // A rejected call leaves no SDK call behind.
        assertTrue(sdkCalls().isEmpty());
    }

    @Test
    public void theInvitationRingsAndAcceptingEntersTheMeeting() throws Exception {
        MeetingVideoActivity video = acceptLisisCall("项目碰头");
        JsonObject meeting = meeting("项目碰头");
        assertEquals("ACCEPT", Store.str(member(id(meeting), 1001), "acceptStatus"));
        // lisi (1002) gets exactly one reply, carrying ACCEPT.
        List<JsonObject> replies = messagesTo(1002, "MEETINGRESPOND");
        assertEquals(1, replies.size());
        assertTrue(Store.str(replies.get(0), "messageContent").contains("\"response\":\"ACCEPT\""));
        assertFalse(video.isFinishing());
    }

    @Test
    public void theInvitationsAcceptButtonEntersTheMeeting() throws Exception {
        AppRun.logIn(backend);
        long meetingId = instantMeeting(AppRun.Peer.logIn("lisi"), "站会", 1001);
        AppRun.deliverPushes(backend);
        MeetingRespondActivity respond = (MeetingRespondActivity) started(MeetingRespondActivity.class);
        // Covers the second accept control, labelled 接受, besides meeting_agree_tv.
        assertEquals("接受", text(respond, R.id.sure_meeting_btn));
        AppRun.click(respond, R.id.sure_meeting_btn);
        AppRun.next(respond);
        JsonObject meeting = meeting("站会");
        AppRun.waitFor("the call connected", () -> connectedCall(meeting) != null);
        assertEquals("ACCEPT", Store.str(member(meetingId, 1001), "acceptStatus"));
    }

    @Test
    public void anInvitationWithoutARemarkStillRings() throws Exception {
        AppRun.logIn(backend);
        AppRun.Peer lisi = AppRun.Peer.logIn("lisi");
        instantMeeting(lisi, "无备注的会", 1001);
        synchronized (backend) { // the remark is optional in the invitation's content
            // messagesTo returns the live store rows, so rewriting messageContent changes what the
            // app is pushed.
            for (JsonObject m : messagesTo(1001, "MEETINGCALL")) {
                JsonObject content = JsonParser.parseString(Store.str(m, "messageContent")).getAsJsonObject();
                content.remove("meetingRemark");
                m.addProperty("messageContent", content.toString());
            }
        }
        AppRun.deliverPushes(backend);
        MeetingRespondActivity respond = (MeetingRespondActivity) started(MeetingRespondActivity.class);
        assertEquals("会议主题:无备注的会", text(respond, R.id.user_title_tv));
        assertRinging();
    }

    // ---- In a meeting, another invitation is answered busy by the app itself

    @Test
    public void inAMeetingAnotherInvitationIsAnsweredBusy() throws Exception {
        acceptLisisCall("客户会");
        JsonObject quota = new JsonObject();
        // wangwu (1003) gets a quota of 600 free minutes before sending his meeting; dropMeetings
        // removes it again.
        quota.addProperty("userId", 1003);
        quota.addProperty("freeMins", 600);
        synchronized (backend) {
            backend.getStore().list("meetingQuotas").add(quota);
        }
        AppRun.Peer wangwu = AppRun.Peer.logIn("wangwu");
        long other = instantMeeting(wangwu, "另一个会", 1001);
        AppRun.deliverPushes(backend);
        // The app answers on its own while zhangsan is in a call, so the member row turns BUSY
        // without any tap.
        AppRun.waitFor("the busy answer", () -> "BUSY".equals(Store.str(member(other, 1001), "acceptStatus")));
        assertEquals(1, messagesTo(1003, "MEETINGRESPOND").size());
        assertTrue(Store.str(messagesTo(1003, "MEETINGRESPOND").get(0), "messageContent").contains("\"response\":\"BUSY\""));
        // A busy answer starts no respond screen.
        assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---- In the meeting, the owner mutes, switches camera and mode, invites, removes and urges members,
    // takes the roll-call shot and hangs up

    /** zhangsan's instant meeting with lisi, who accepted: zhangsan's video meeting, connected. */
    private MeetingVideoActivity ownMeetingWithLisi(String subject) throws Exception {
        Activity main = AppRun.logIn(backend);
        MeetingCallActivity ring = callFromList(main, subject, "李四");
        JsonObject meeting = meeting(subject);
        // lisi accepts at once, and only after that are the pushes delivered, so zhangsan moves
        // straight to the video screen.
        AppRun.Peer.logIn("lisi").call(SVR + "accessMeeting.biz.ext", "{\"meetingId\":" + id(meeting) + "}");
        AppRun.deliverPushes(backend);
        MeetingVideoActivity video = (MeetingVideoActivity) AppRun.next(ring);
        AppRun.waitFor("the call connected", () -> connectedCall(meeting) != null);
        return video;
    }

    /** The member popup that a right-menu entry opened (after the members' query): its row of that name. */
    private static View popupRow(String name) throws Exception {
        final View[] row = new View[1];
        AppRun.waitFor("the member " + name, () -> {
            PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // The member list comes from a query, so the popup may still be absent, hidden or
            // without the row; polling continues until the name is shown.
            if (popup == null || !popup.isShowing()) {
                return false;
            }
            View found = MeetingListJobsTest.findText(popup.getContentView(), name);
            // The row is the parent of the name's text view, because the row's button
            // (remove_item_img) sits beside the name.
            row[0] = found == null ? null : (View) found.getParent();
            return row[0] != null;
        });
        return row[0];
    }

    /** The user taps beside the member popup: it closes. */
    private static void closePopup() {
        // Dismisses the most recent popup only, then idles so the dismissal settles.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        idle();
    }

    /** The value of an object's field (the SDK's parts that the camera feeds). */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not its superclasses, and
        // throws NoSuchFieldException if the name is not declared there.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The device's camera hands the call a preview frame of that brightness, as it does during a video call. */
    private static void cameraFrame(int level) throws Exception {
        // Walks the call module to the camera holder's handler, which holds the opened Camera and
        // the preview buffer size.
        Object handler = field(field(field(NemoSDK.getInstance().getCallModule(), "callProcessor"), "mCameraHolder"), "mHandler");
        // The frame must match the buffer length set when the preview started, so the wait lasts
        // until both the camera and the length exist.
        AppRun.waitFor("the camera's preview", () -> field(handler, "mCamera") != null && (int) field(handler, "mBufferLength") > 0);
        byte[] frame = new byte[(int) field(handler, "mBufferLength")];
        // Every byte gets the same value. With level 0x80 the roll-call shot is expected to read
        // 0xFF808080 at every checked pixel.
        java.util.Arrays.fill(frame, (byte) level);
        Shadows.shadowOf((Camera) field(handler, "mCamera")).invokePreviewCallback(frame);
    }

    @Test
    public void inTheMeetingTheOwnerControlsTheCallAndItsMembers() throws Exception {
        MeetingVideoActivity video = ownMeetingWithLisi("项目会");
        JsonObject meeting = meeting("项目会");
        long meetingId = id(meeting);

        // the roll call: the menus go, the shown video is saved (the app's image folder and the gallery)
        new File(FilePathConstants.APP_IMAGE_CACHE_PATH).mkdirs(); // the device keeps the app's folders
        // A frame must be delivered before the roll call, so that the shot has content.
        cameraFrame(0x80);
        AppRun.click(video, R.id.warn_ll);
        java.awt.image.BufferedImage[] shot = new java.awt.image.BufferedImage[1];
        AppRun.waitFor("the roll-call shot", () -> {
            File[] files = new File(FilePathConstants.APP_IMAGE_CACHE_PATH).listFiles(
                    (dir, name) -> name.startsWith(meetingId + "_") && name.endsWith(".jpg"));
            try {
                shot[0] = files == null || files.length == 0 ? null : javax.imageio.ImageIO.read(files[0]);
            } catch (java.io.IOException stillBeingWritten) {
                shot[0] = null;
            }
            return shot[0] != null;
        });
        // the device's camera has no 1280x720 preview: the shot has the size the camera was set to, grey throughout
        assertEquals(640, shot[0].getWidth());
        assertEquals(480, shot[0].getHeight());
        assertEquals(0xFF808080, shot[0].getRGB(0, 0));
        assertEquals(0xFF808080, shot[0].getRGB(639, 479));
        // The roll call hides the right menu, and the check waits until it is GONE.
        AppRun.waitFor("the menus hidden", () -> video.findViewById(R.id.right_memu_view).getVisibility() == View.GONE);

        AppRun.click(video, R.id.switch_mic_mute_image_ll);
        // Each control is checked through the SDK's own call record, not through the UI.
        AppRun.waitFor("the mic muted", () -> Store.bool(connectedCall(meeting), "audioMute"));
        AppRun.click(video, R.id.switch_camera_image_ll);
        // Switching the camera reopens the device camera with the back-facing id.
        AppRun.waitFor("the back camera", () -> ShadowCamera.getLastOpenedCameraId() == Camera.CameraInfo.CAMERA_FACING_BACK);
        AppRun.click(video, R.id.switch_video_stream_ll);
        AppRun.waitFor("audio only", () -> "CallMode_AudioOnly".equals(Store.str(connectedCall(meeting), "callMode")));

        AppRun.click(video, R.id.invint_ll);
        MeetingListJobsTest.pickContacts(video, "王五");
        String added = video.getString(R.string.meeting_add_member_success);
        AppRun.waitFor("wangwu invited", () -> added.equals(AppRun.lastToast()));
        // Inviting adds wangwu (1003) as a member with NOTIFY status and sends him one invitation.
        assertEquals("NOTIFY", Store.str(member(meetingId, 1003), "acceptStatus"));
        assertEquals(1, messagesTo(1003, "MEETINGCALL").size());

        AppRun.click(video, R.id.member_ll);
        // wangwu has not joined, so his row carries the offline suffix; its button urges him,
        // which sends a second MEETINGCALL.
        popupRow("王五" + video.getString(R.string.meeting_member_ofline_str)).findViewById(R.id.remove_item_img).performClick();
        String urged = video.getString(R.string.meeting_urge_member_success);
        AppRun.waitFor("wangwu urged", () -> urged.equals(AppRun.lastToast()));
        assertEquals(2, messagesTo(1003, "MEETINGCALL").size());
        // The popup must be closed before the remove menu opens its own popup; otherwise popupRow
        // could find this one.
        closePopup();

        AppRun.click(video, R.id.remove_ll);
        popupRow("李四").findViewById(R.id.remove_item_img).performClick();
        idle();
        android.app.Dialog confirm = null;
        // Keeps the last showing dialog that has a sure_tv button, which skips dialogs that were
        // shown earlier and closed.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            confirm = d.isShowing() && d.findViewById(R.id.sure_tv) != null ? d : confirm;
        }
        assertNotNull("the remove confirmation", confirm);
        assertEquals(video.getString(R.string.meeting_remove_member_info_str) + "李四",
                ((TextView) confirm.findViewById(R.id.edit_account)).getText().toString());
        confirm.findViewById(R.id.sure_tv).performClick();
        // Confirming deletes lisi's member row; lisi is then sent one MEETINGCMD with sourceCode
        // DELECTMEMBER.
        AppRun.waitFor("lisi removed", () -> member(meetingId, 1002) == null);
        closePopup();
        List<JsonObject> removal = messagesTo(1002, "MEETINGCMD");
        assertEquals(1, removal.size());
        assertEquals("DELECTMEMBER", Store.str(removal.get(0), "sourceCode"));

        AppRun.click(video, R.id.handup_ll);
        // Hanging up finishes the screen at once, while the server updates come later.
        assertTrue(video.isFinishing());
        AppRun.waitFor("the exit recorded", () -> {
            synchronized (backend) {
                JsonObject present = backend.getStore().find("meetingPresents", "meetingId", meetingId);
                // The presence needs both a joinDate and an exitDate, and zhangsan (1001) must be
                // flagged offline ("N").
                return present != null && Store.str(present, "joinDate") != null && Store.str(present, "exitDate") != null
                        && "N".equals(Store.str(member(meetingId, 1001), "OL")); // 681 and 661 may arrive in either order
            }
        });
        // The SDK's connected call to the conference number must also be gone.
        AppRun.waitFor("the call ended", () -> connectedCall(meeting) == null);
    }

    @Test
    public void theRollCallWithoutTheImageFolderDoesNotCrash() throws Exception {
        MeetingVideoActivity video = ownMeetingWithLisi("晚会");
        File folder = new File(FilePathConstants.APP_IMAGE_CACHE_PATH); // the user cleared the app's files
        File[] old = folder.listFiles();
        // Files go first, because java.io.File.delete does not remove a non-empty directory.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        folder.delete();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions thrown on any thread, including the app's background saving; the
        // device's handler is restored in finally, even when the test fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            cameraFrame(0x80);
            AppRun.click(video, R.id.warn_ll);
            // Ten rounds of 200 ms virtual main-looper time plus 50 ms real sleep give the
            // background save time to run and fail.
            for (int i = 0; i < 10; i++) {
                idle();
                Thread.sleep(50);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
        assertEquals(List.of(), crashes);
        // The roll call must not recreate the deleted folder.
        assertFalse(folder.exists());
    }

    /** The alive menu timers of the video meeting screens. */
    private static List<Thread> menuTimers() {
        List<Thread> timers = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Matches the timer's nested class by its binary name, and only threads that are still
            // alive count.
            if (t.isAlive() && t.getClass().getName().equals(MeetingVideoActivity.class.getName() + "$CountTimeThread")) {
                timers.add(t);
            }
        }
        return timers;
    }

    @Test
    public void hangingUpEndsTheMeetingScreensMenuTimer() throws Exception {
        Activity main = AppRun.logIn(backend);
        MeetingCallActivity ring = callFromList(main, "夜会", "李四");
        AppRun.Peer.logIn("lisi").call(SVR + "accessMeeting.biz.ext", "{\"meetingId\":" + id(meeting("夜会")) + "}");
        AppRun.deliverPushes(backend);
        final Intent[] started = new Intent[1];
        // Takes the video intent from the ring screen's own queue, so the screen can be built with
        // an ActivityController whose lifecycle the test drives.
        AppRun.waitFor("the video meeting", () -> (started[0] = Shadows.shadowOf(ring).getNextStartedActivity()) != null);
        // Timers already alive, for example from screens left by earlier tests, are subtracted, so
        // only this screen's timer remains.
        List<Thread> before = menuTimers();
        org.robolectric.android.controller.ActivityController<MeetingVideoActivity> screen =
                org.robolectric.Robolectric.buildActivity(MeetingVideoActivity.class, started[0]).setup();
        List<Thread> timers = menuTimers();
        timers.removeAll(before);
        assertEquals(1, timers.size());

        AppRun.click(screen.get(), R.id.handup_ll);
        assertTrue(screen.get().isFinishing());
        // Finishing alone does not destroy the screen under Robolectric, so the lifecycle is run
        // by hand to reach onDestroy.
        screen.pause().stop().destroy(); // as Android does with a finished screen
        // Waits up to 3 s for the timer thread to end.
        timers.get(0).join(3000);
        assertFalse(timers.get(0).isAlive());
    }

    @Test
    public void theCalleeRejectsAndTheCallerIsTold() throws Exception {
        AppRun.logIn(backend);
        long meetingId = instantMeeting(AppRun.Peer.logIn("lisi"), "评审", 1001);
        AppRun.deliverPushes(backend);
        MeetingRespondActivity respond = (MeetingRespondActivity) started(MeetingRespondActivity.class);
        AppRun.click(respond, R.id.meeting_rejust_tv);
        // Rejecting closes the respond screen at once.
        assertTrue(respond.isFinishing());
        AppRun.waitFor("the rejection", () -> "REJECT".equals(Store.str(member(meetingId, 1001), "acceptStatus")));
        List<JsonObject> replies = messagesTo(1002, "MEETINGRESPOND");
        assertEquals(1, replies.size());
        // lisi (1002) gets one reply, carrying REJECT, and no SDK call is made.
        assertTrue(Store.str(replies.get(0), "messageContent").contains("\"response\":\"REJECT\""));
        assertTrue(sdkCalls().isEmpty());
    }

    // ---- rules the jobs rest on

    @Test
    public void anInvitationToAMeetingThatHasEndedDoesNotRing() throws Exception {
        AppRun.logIn(backend);
        long meetingId = instantMeeting(AppRun.Peer.logIn("lisi"), "已结束的会", 1001);
        synchronized (backend) {
            JsonObject meeting = backend.getStore().find("meetings", "meetingId", meetingId);
            // Ends the meeting one second in the past before the push is delivered.
            meeting.addProperty("endDate", System.currentTimeMillis() - 1000);
        }
        AppRun.deliverPushes(backend);
        AppRun.waitFor("the invitation pulled", () -> {
            synchronized (backend) {
                // pulledBy gains one entry when the app pulls the invitation; only after that can
                // it be shown that nothing rang.
                return messagesTo(1001, "MEETINGCALL").get(0).getAsJsonArray("pulledBy").size() == 1;
            }
        });
        assertNoInvitationRings();
    }

    @Test
    public void ofTwoInvitationsOnlyTheMeetingStillOnRings() throws Exception {
        AppRun.logIn(backend);
        AppRun.Peer lisi = AppRun.Peer.logIn("lisi");
        long ended = instantMeeting(lisi, "已结束的会", 1001);
        synchronized (backend) {
            backend.getStore().find("meetings", "meetingId", ended).addProperty("endDate", System.currentTimeMillis() - 1000);
        }
        // The ended meeting is sent first, so it cannot be the screen that started.
        instantMeeting(lisi, "进行中的会", 1001);
        AppRun.deliverPushes(backend);
        MeetingRespondActivity respond = (MeetingRespondActivity) started(MeetingRespondActivity.class);
        assertEquals("会议主题:进行中的会", text(respond, R.id.user_title_tv));
        assertNoInvitationRings();
    }

    /** Lets the pulled messages settle, then checks that no invitation screen was started. */
    private void assertNoInvitationRings() throws Exception {
        // Ten rounds of 200 ms virtual time plus 50 ms real sleep let the pulled messages be
        // handled.
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(50);
        }
        Intent next;
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Drains every queued start and fails on any respond screen.
            assertFalse(MeetingRespondActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }
}
