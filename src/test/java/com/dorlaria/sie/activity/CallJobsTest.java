/*
 * Drives the app's call screens under Robolectric against one backend per class, covering
 * one-to-one and group calls, rejected, missed and cancelled calls, busy replies, the microphone
 * prompt, resending a failed invitation and stale invitations. The far side of each call is a
 * PeerPhone, an RtcEngine in this process that joins the same channel and records what it sees,
 * paired with a logged-in Peer that sends and syncs messages through the backend. Screens are
 * opened only through next, which keeps each controller in screens so that close and endScreens
 * can destroy them. A lifecycle tracker reports the newest resumed screen to ActivityManager as
 * the top task.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.agora.AgoraUtils;
import com.dorlaria.agora.PhoneCallRespondActivity;
import com.dorlaria.agora.VideoChatViewActivity;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.chat.activity.ChatActivity;
import com.dorlaria.sie.activity.AppRun.Peer;
import com.dorlaria.widget.VplusDialialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio and video calls between zhangsan's app and lisi (or wangwu), whose apps are the backend stand-in
 * called directly and, for the call itself, an engine of the Agora stand-in in this process.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest extends AppTestBase {
    /**
     * User ids of the three accounts; cast to int they are also the Agora uids, which is why
     * PeerPhone events read like "in 1001".
     */
    private static final long ZHANGSAN = 1001L;
    private static final long LISI = 1002L;
    private static final long WANGWU = 1003L;
    /** The channel of a single call between zhangsan and lisi: the larger id first. */
    private static final String CHANNEL = "single_1002_1001";

    /** The activities Android holds, newest last (the host's part: ActivityManager's running task). */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Activities in the order of their latest resume, newest last. Each one appears only once, so
     * the last entry is the screen on top.
     */
    private final List<Activity> resumed = new ArrayList<>();
    /**
     * Kept so endScreens can unregister the same object; otherwise every test would leave one more
     * tracker on the shared application.
     */
    private Application.ActivityLifecycleCallbacks tracker;

    @Before
    public void grantAndTrack() {
        // JUnit runs the base class's newProcess before this method, so the application seen here
        // belongs to the fresh process.
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front so call screens start without a prompt;
        // callStartsWhenTheMicIsAllowedAndTheCameraAlreadyWas denies the microphone again on its
        // own.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Only resume and destroy change which screen is on top, so the other callbacks are left
        // empty.
        tracker = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Removing before adding moves a re-resumed screen to the end. Example: [main,
                // chat] plus call resumed gives [main, chat, call]; call destroyed gives [main,
                // chat]; chat resumed again keeps [main, chat].
                resumed.remove(activity);
                resumed.add(activity);
                showTopTask();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // A destroyed screen leaves the list, so the task falls back to the screen resumed
                // before it.
                resumed.remove(activity);
                showTopTask();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
        };
        app.registerActivityLifecycleCallbacks(tracker);
    }

    @After
    public void endScreens() {
        // Goes newest first, the way a task unwinds. Screens that close already destroyed are
        // skipped, so each controller is destroyed once.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) {
                screens.get(i).pause().stop().destroy();
            }
        }
        // Unregistering leaves the next test's tracker as the only one on the application.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(tracker);
    }

    // A video call from the chat with lisi, answered and hung up; an audio call from lisi, answered; each
    // ends with the call time in the chat.

    @Test
    public void videoCallFromTheChatIsAnsweredAndHungUp() throws Exception {
        PeerPhone lisiPhone = new PeerPhone();
        Activity main = AppRun.logIn(backend);
        Peer lisi = peer("lisi");
        // The message from lisi creates the conversation named 李四 that openChatWith looks for in
        // the messages tab.
        lisi.send("SINGLE", ZHANGSAN, "方便视频吗");
        AppRun.deliverPushes(backend);
        ChatActivity chat = openChatWith(main, "李四");

        startCall(chat, "VIDEO");
        VideoChatViewActivity call = (VideoChatViewActivity) next(chat);
        assertEquals("李四", callName(call));
        // The invitation that zhangsan's call screen sent reaches lisi through the backend.
        // sourceCode carries the call type and fromId carries the caller.
        JsonObject invite = lastPulled(lisi, "APC_PHONE_CALL");
        assertEquals("VIDEO", invite.get("sourceCode").getAsString());
        assertEquals(ZHANGSAN, invite.get("fromId").getAsLong());

        // answer(false) joins CHANNEL with video on. Once both sides are in, the call screen
        // replaces its tip with the running time, matched as mm:ss.
        lisiPhone.answer(false);
        AppRun.waitFor("the call time", () -> text(call, R.id.tv_tip).matches("\\d\\d:\\d\\d"));
        // "video 1001" is recorded only when lisi's engine decodes the first frame from uid 1001,
        // so it shows that zhangsan's camera stream reaches the channel.
        AppRun.waitFor("zhangsan's video at lisi", () -> lisiPhone.saw("video 1001"));
        assertTrue(lisiPhone.saw("in 1001"));
        assertEquals(View.VISIBLE, call.findViewById(R.id.rl_video_container).getVisibility());

        // The end button finishes the call screen. close then destroys it, and lisi's engine
        // reports zhangsan offline as "left 1001".
        AppRun.click(call, R.id.img_audio_video_chat_end);
        close(call);
        AppRun.waitFor("lisi's report of the hang-up", () -> lisiPhone.saw("left 1001"));
        // String.valueOf turns a null displayText into "null", because lastMsg may return an empty
        // message before the record arrives.
        AppRun.waitFor("the call time in the chat", () -> String.valueOf(lastMsg(chat).displayText).startsWith("通话时长 "));
        assertTrue(lastMsg(chat).displayText.matches("通话时长 \\d\\d:\\d\\d"));
        // The call time is stored as a plain TEXT message, not as a call message type.
        assertEquals("TEXT", lastMsg(chat).msgType);
    }

    @Test
    public void audioCallFromLisiIsAnsweredAndEnds() throws Exception {
        PeerPhone lisiPhone = new PeerPhone();
        Activity main = AppRun.logIn(backend);
        Peer lisi = peer("lisi");
        lisi.send("SINGLE", ZHANGSAN, "打个电话");
        AppRun.deliverPushes(backend);
        // lisi joins the single channel and sends APC_PHONE_CALL. Delivering the push makes the
        // app start its respond screen, which next waits for from main.
        lisiPhone.call(lisi, ZHANGSAN, "AUDIO_ONLY");
        AppRun.deliverPushes(backend);

        PhoneCallRespondActivity ring = (PhoneCallRespondActivity) next(main);
        assertEquals("李四", text(ring, R.id.tv_name));
        assertEquals(ring.getString(R.string.audio_chat), text(ring, R.id.tv_chat_type));
        // button finds the answer button through its content description, not by id.
        button(ring, R.string.call_respond_answer).performClick();
        VideoChatViewActivity call = (VideoChatViewActivity) next(ring);
        // The respond screen has finished once the call screen starts; close asserts this before
        // destroying it.
        close(ring);
        AppRun.waitFor("the call time", () -> text(call, R.id.tv_tip).matches("\\d\\d:\\d\\d"));
        AppRun.waitFor("zhangsan at lisi", () -> lisiPhone.saw("in 1001"));
        // In an audio call no video frame from uid 1001 reaches lisi, and the video container
        // stays GONE.
        assertFalse(lisiPhone.saw("video 1001"));
        assertEquals(View.GONE, call.findViewById(R.id.rl_video_container).getVisibility());

        // lisi leaving the channel makes the call screen ask whether to leave as well;
        // isDialogShown reads that dialog from a private field.
        lisiPhone.hangUp();
        AppRun.waitFor("the question whether to end the call", () -> isDialogShown(call));
        assertEquals(call.getString(R.string.confirm_exit_channel_tip), dialogMessage());
        ((VplusDialialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        close(call);
        // The chat is opened only after the call, and the record of the call time must already be
        // there or arrive shortly.
        ChatActivity chat = openChatWith(main, "李四");
        AppRun.waitFor("the call time in the chat", () -> String.valueOf(lastMsg(chat).displayText).startsWith("通话时长 "));
    }

    // A rejected call, an unanswered call, a call while busy.

    @Test
    public void rejectedCallRepliesToTheCallerAndClosesHisScreen() throws Exception {
        PeerPhone lisiPhone = new PeerPhone();
        Activity main = AppRun.logIn(backend);
        Peer lisi = peer("lisi");
        lisiPhone.call(lisi, ZHANGSAN, "VIDEO");
        AppRun.deliverPushes(backend);
        PhoneCallRespondActivity ring = (PhoneCallRespondActivity) next(main);
        assertEquals(ring.getString(R.string.video_chat), text(ring, R.id.tv_chat_type));

        // Hanging up on the respond screen finishes it at once and sends an APC_PHONE_RESPOND back
        // to lisi.
        button(ring, R.string.call_respond_hang_up).performClick();
        assertTrue(ring.isFinishing());
        close(ring);
        AppRun.waitFor("the reply at the server", () -> lastPulledOrNull(lisi, "APC_PHONE_RESPOND") != null);
        // lastPulled is the static that the successful lastPulledOrNull inside waitFor has just
        // set.
        JsonObject reply = lastPulled;
        assertEquals("REASON", reply.get("sourceCode").getAsString());
        // A hang-up on the ring screen answers with sourceId "1", the same code that reply() sends
        // further down to reject zhangsan's call.
        assertEquals("1", reply.get("sourceId").getAsString());
        assertEquals(LISI, reply.get("toId").getAsLong());
        // lisi leaves the channel he joined in call(), so his engine holds no channel when
        // zhangsan calls him next.
        lisiPhone.hangUp();

        // the other way: lisi rejects zhangsan's call, which closes zhangsan's call screen
        ChatActivity chat = openChatWith(main, "李四");
        startCall(chat, "AUDIO_ONLY");
        VideoChatViewActivity call = (VideoChatViewActivity) next(chat);
        JsonObject invite = lastPulled(lisi, "APC_PHONE_CALL");
        assertEquals("AUDIO_ONLY", invite.get("sourceCode").getAsString());
        // The rejection, once delivered, makes zhangsan's call screen finish itself; waitFor polls
        // for that.
        reply(lisi, ZHANGSAN, "1");
        AppRun.deliverPushes(backend);
        AppRun.waitFor("the call screen to close", call::isFinishing);
        close(call);
        // The rejection is also kept in the chat as an APC_PHONE_RESPOND row with the same code.
        AppRun.waitFor("the rejection in the chat", () -> "APC_PHONE_RESPOND".equals(lastMsg(chat).msgType));
        assertEquals("1", lastMsg(chat).sourceId);

        // the rejection row calls lisi back: 视频通话 in its sheet starts a video call that invites him
        List<View> rows = ChatJobsTest.rows(chat);
        // Tapping the last row's content opens a sheet dialog. Idling the main looper shows it
        // before its 视频通话 entry is searched.
        rows.get(rows.size() - 1).findViewById(R.id.text_chat_item_content).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        MeetingListJobsTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                chat.getString(R.string.video_chat)).performClick();
        VideoChatViewActivity back = (VideoChatViewActivity) next(chat);
        assertEquals("李四", callName(back));
        // The call back is a fresh VIDEO invitation, even though the rejected call was audio only.
        assertEquals("VIDEO", lastPulled(lisi, "APC_PHONE_CALL").get("sourceCode").getAsString());
    }

    @Test
    public void unansweredCallEndsWithNoAnswer() throws Exception {
        PeerPhone lisiPhone = new PeerPhone();
        Activity main = AppRun.logIn(backend);
        Peer lisi = peer("lisi");
        lisiPhone.call(lisi, ZHANGSAN, "AUDIO_ONLY");
        AppRun.deliverPushes(backend);
        PhoneCallRespondActivity ring = (PhoneCallRespondActivity) next(main);

        // The ring screen is still open after 104 seconds of looper time and finishing at 106, so
        // its timeout falls between the two.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(104));
        assertFalse(ring.isFinishing());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ring.isFinishing());
        close(ring);
        lisiPhone.hangUp();
        ChatActivity chat = openChatWith(main, "李四");
        AppRun.waitFor("the missed call in the chat", () -> "APC_PHONE_RESPOND".equals(lastMsg(chat).msgType));
        // A missed call is stored with sourceId "5" and the no-answer call-back text.
        assertEquals("5", lastMsg(chat).sourceId);
        assertEquals(chat.getString(R.string.no_anwser_call_back), lastMsg(chat).messageContent);

        // zhangsan's own call that nobody joins ends after two minutes
        startCall(chat, "VIDEO");
        VideoChatViewActivity call = (VideoChatViewActivity) next(chat);
        // Waits until the invitation reaches the backend before the clock is moved on; the message
        // itself is not used.
        lastPulled(lisi, "APC_PHONE_CALL");
        // After 121 seconds with nobody joining, the caller's screen has finished. Its record
        // reuses code "5", but with the cancelled text.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(call.isFinishing());
        close(call);
        AppRun.waitFor("the cancelled call in the chat", () -> "5".equals(lastMsg(chat).sourceId));
        assertEquals(chat.getString(R.string.cancelled), lastMsg(chat).messageContent);
    }

    @Test
    public void callStartsWhenTheMicIsAllowedAndTheCameraAlreadyWas() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Takes back the microphone granted in grantAndTrack, so the call screen has to request
        // it.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Activity main = AppRun.logIn(backend);
        Peer lisi = peer("lisi");
        lisi.send("SINGLE", ZHANGSAN, "语音聊");
        AppRun.deliverPushes(backend);
        ChatActivity chat = openChatWith(main, "李四");
        startCall(chat, "AUDIO_ONLY");
        VideoChatViewActivity call = (VideoChatViewActivity) next(chat);

        // the screen asks for the microphone, and the user allows it in the prompt
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(call).getLastRequestedPermission();
        // The request names RECORD_AUDIO first; the camera is not asked for, because it is still
        // granted.
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric shows no system prompt, so the test grants the permission and delivers the
        // result itself, as the prompt's answer would.
        call.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The invitation goes out only after the grant, and the screen stays open.
        assertEquals("AUDIO_ONLY", lastPulled(lisi, "APC_PHONE_CALL").get("sourceCode").getAsString());
        assertFalse(call.isFinishing());
    }

    @Test
    public void callWhileInACallAnswersBusy() throws Exception {
        PeerPhone wangwuPhone = new PeerPhone();
        Activity main = AppRun.logIn(backend);
        Peer lisi = peer("lisi");
        Peer wangwu = peer("wangwu");
        lisi.send("SINGLE", ZHANGSAN, "开会");
        AppRun.deliverPushes(backend);
        ChatActivity chat = openChatWith(main, "李四");
        startCall(chat, "AUDIO_ONLY");
        VideoChatViewActivity call = (VideoChatViewActivity) next(chat);

        // wangwu calls while zhangsan's own audio call screen is open.
        wangwuPhone.call(wangwu, ZHANGSAN, "VIDEO");
        AppRun.deliverPushes(backend);
        // The app answers busy with sourceId "2" to wangwu and starts no ring screen, which the
        // null next started activity of the application confirms.
        AppRun.waitFor("the busy reply at the server", () -> lastPulledOrNull(wangwu, "APC_PHONE_RESPOND") != null);
        assertEquals("2", lastPulled.get("sourceId").getAsString());
        assertEquals(WANGWU, lastPulled.get("toId").getAsLong());
        assertEquals(null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(call.isFinishing());
        // wangwu leaves the channel that call() joined.
        wangwuPhone.hangUp();
    }

    // lisi calls zhangsan and himself from the group 研发交流群 (as the chat toolbar's audio app sends the
    // invitation); zhangsan answers on the group's respond screen and, during the call, invites wangwu.

    @Test
    public void groupCallIsAnsweredAndOneMoreIsInvited() throws Exception {
        // Adds wangwu to group 101 for this test only; the finally block removes this same object.
        // The store is edited under the backend's lock, as every store edit here is.
        JsonObject wangwuInGroup = new JsonObject();
        wangwuInGroup.addProperty("groupId", 101);
        wangwuInGroup.addProperty("userId", WANGWU);
        synchronized (backend) {
            backend.getStore().list("groupMembers").add(wangwuInGroup);
        }
        try {
            PeerPhone lisiPhone = new PeerPhone();
            Activity main = AppRun.logIn(backend);
            Peer lisi = peer("lisi");
            Peer wangwu = peer("wangwu");
            // The time in the group channel's name gives each run a new channel.
            String channel = "cusm_1011002_" + System.currentTimeMillis();
            // lisi is in the channel as the caller before zhangsan is invited.
            lisiPhone.join(channel, "AUDIO_ONLY", LISI);
            // The invitation carries the group call's fields under their own keys (ownner,
            // menbers). name becomes the respond screen's group title, and attribute5 is group
            // 101; both are checked below.
            JsonObject invitation = new JsonObject();
            invitation.addProperty("userId", LISI);
            invitation.addProperty("ownner", LISI);
            invitation.addProperty("channel", channel);
            invitation.addProperty("avatar", "");
            invitation.addProperty("menbers", "[" + ZHANGSAN + "]");
            invitation.addProperty("displayText", "通话邀请");
            invitation.addProperty("sourceCode", "AUDIO_ONLY");
            invitation.addProperty("messageContent", "李四邀请你加入语音通话");
            invitation.addProperty("name", "李四,张三");
            invitation.addProperty("attribute5", 101);
            // Sent through the public-number broadcast service instead of sendMessage, as the
            // test's note describes.
            lisi.call("com.dorlaria.appmgr.publicnosvr.broadcastPublicNo1Msg.biz.ext", invitation.toString());
            AppRun.deliverPushes(backend);

            PhoneCallRespondActivity ring = (PhoneCallRespondActivity) next(main);
            assertEquals("李四,张三", text(ring, R.id.tv_group_name));
            assertEquals("李四", text(ring, R.id.tv_name));
            assertEquals(ring.getString(R.string.invite_you_join_audio_chat, ""), text(ring, R.id.tv_invit));
            button(ring, R.string.call_respond_answer).performClick();
            VideoChatViewActivity call = (VideoChatViewActivity) next(ring);
            close(ring);
            assertEquals("李四,张三", callName(call));
            AppRun.waitFor("zhangsan at lisi", () -> lisiPhone.saw("in 1001"));
            // The add-members control becomes visible during the call; the test waits for it
            // before tapping.
            AppRun.waitFor("the add button", () -> call.findViewById(R.id.ll_add_members).getVisibility() == View.VISIBLE);

            AppRun.click(call, R.id.img_audio_video_chat_add_members);
            Activity picker = next(call);
            // The picker offers lisi and wangwu but not zhangsan. pick ticks wangwu and confirms.
            assertEquals(java.util.Arrays.asList("李四", "王五"), pick(picker, "王五"));
            assertTrue(picker.isFinishing());
            // Robolectric does not route a finished screen's result back, so receiveResult hands
            // the picker's result to the call screen.
            Shadows.shadowOf(call).receiveResult(picker.getIntent(), Shadows.shadowOf(picker).getResultCode(),
                    Shadows.shadowOf(picker).getResultIntent());
            close(picker);

            AppRun.waitFor("the invitation sent", () -> call.getString(R.string.invit_success).equals(AppRun.lastToast()));
            // wangwu's newest server message is the invitation from the call screen: same channel,
            // group 101, zhangsan as sender, and attribute3 naming the invited members.
            JsonArray pulled = wangwu.call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"page\":{\"length\":50}}")
                    .getAsJsonArray("svrMsg");
            JsonObject invite = pulled.get(pulled.size() - 1).getAsJsonObject();
            assertEquals("APC_PHONE_CALL", invite.get("msgType").getAsString());
            assertEquals(channel, invite.get("attribute1").getAsString());
            assertEquals("101", invite.get("attribute5").getAsString());
            assertEquals("张三,王五", invite.get("attribute3").getAsString());
            assertEquals(ZHANGSAN, invite.get("fromId").getAsLong());

            // wangwu answers: the status strip names him, though he never wrote to zhangsan
            PeerPhone wangwuPhone = new PeerPhone();
            // wangwu joins directly, as answering would; the strip must then name all three,
            // although wangwu never wrote to zhangsan.
            wangwuPhone.join(channel, "AUDIO_ONLY", WANGWU);
            AppRun.waitFor("the names in the status strip",
                    () -> stripNames(call).containsAll(java.util.Arrays.asList("张三", "李四", "王五")));
            wangwuPhone.hangUp();
            lisiPhone.hangUp();
        } finally {
            synchronized (backend) {
                // Restores the shared store so later tests in this class see the group as before,
                // whether or not the test passed.
                backend.getStore().list("groupMembers").remove(wangwuInGroup);
            }
        }
    }

    /** An invitation that can't reach the server is offered again; sent again once the server is back, it arrives. */
    /** From the group chat, the video call app calls the picked member of the group. */
    @Test
    public void groupCallFromTheGroupChatInvitesThePickedMember() throws Exception {
        Activity main = AppRun.logIn(backend);
        Peer lisi = peer("lisi");
        // The group message makes 研发交流群 appear among the conversations.
        lisi.send("GROUP", 101, "开个视频会吧");
        AppRun.deliverPushes(backend);
        ChatActivity chat = openChatWith(main, "研发交流群");

        startCall(chat, "VIDEO");
        // In a group chat the video app opens the member picker first, not a call screen.
        Activity picker = next(chat);
        assertEquals(java.util.Arrays.asList("李四"), pick(picker, "李四"));
        // The picker's result goes back to the chat, which then starts the call screen for the
        // picked member.
        Shadows.shadowOf(chat).receiveResult(picker.getIntent(), Shadows.shadowOf(picker).getResultCode(),
                Shadows.shadowOf(picker).getResultIntent());
        close(picker);
        VideoChatViewActivity call = (VideoChatViewActivity) next(chat);
        // The call screen's name lists zhangsan and the picked lisi.
        assertEquals("张三,李四", callName(call));
        JsonArray pulled = lisi.call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"page\":{\"length\":50}}")
                .getAsJsonArray("svrMsg");
        JsonObject invite = pulled.get(pulled.size() - 1).getAsJsonObject();
        assertEquals("APC_PHONE_CALL", invite.get("msgType").getAsString());
        assertEquals("101", invite.get("attribute5").getAsString());
        assertEquals("VIDEO", invite.get("sourceCode").getAsString());
    }

    @Test
    public void failedInvitationIsSentAgain() throws Exception {
        // Stopping the backend makes the invitation fail, and the call screen offers to send it
        // again in a dialog.
        Activity main = AppRun.logIn(backend);
        Peer lisi = peer("lisi");
        lisi.send("SINGLE", ZHANGSAN, "在线吗");
        AppRun.deliverPushes(backend);
        ChatActivity chat = openChatWith(main, "李四");
        // Stopped only after the chat is open, so login and the conversation list still work.
        backend.stop();
        VideoChatViewActivity call;
        try {
            startCall(chat, "VIDEO");
            call = (VideoChatViewActivity) next(chat);
            AppRun.waitFor("the offer to send again", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing()
                    && call.getString(R.string.send_invite_msg_fail_tip).equals(dialogMessage()));
        } finally {
            // Resumed in finally, so the backend is back for later tests even if the wait fails.
            backend.resume(5288);
        }
        ((VplusDialialog) ShadowDialog.getLatestDialog()).getPositiveButton().performClick();
        // The dialog's positive button sends the invitation again, and now lisi receives it; the
        // call screen stays open.
        assertEquals("VIDEO", lastPulled(lisi, "APC_PHONE_CALL").get("sourceCode").getAsString());
        assertFalse(call.isFinishing());
    }

    /** An invitation sent more than a minute ago (by the server's clock) doesn't ring; a fresh one does. */
    @Test
    public void staleInvitationDoesNotRing() throws Exception {
        Activity main = AppRun.logIn(backend);
        Peer lisi = peer("lisi");
        Peer wangwu = peer("wangwu");
        PeerPhone wangwuPhone = new PeerPhone();
        // wangwu's invitation is stored first, then backdated before any push is delivered.
        wangwuPhone.call(wangwu, ZHANGSAN, "VIDEO");
        synchronized (backend) {
            // Sets the newest message from wangwu 61 seconds into the past, which is more than a
            // minute by the server's clock.
            List<JsonObject> messages = backend.getStore().filter("messages", "fromId", WANGWU);
            messages.get(messages.size() - 1).addProperty("sendDate",
                    server.Store.formatDate(new java.util.Date(System.currentTimeMillis() - 61 * 1000)));
        }
        PeerPhone lisiPhone = new PeerPhone();
        // lisi's fresh invitation is delivered in the same push as the backdated one.
        lisiPhone.call(lisi, ZHANGSAN, "AUDIO_ONLY");
        AppRun.deliverPushes(backend);

        // The only respond screen that opens is lisi's.
        PhoneCallRespondActivity ring = (PhoneCallRespondActivity) next(main);
        assertEquals("李四", text(ring, R.id.tv_name));
        // Gives the app time, on both the looper and the real clock, to act on the stale
        // invitation; no screen may start from the ring screen.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, Shadows.shadowOf(ring).getNextStartedActivity());
        lisiPhone.hangUp();
        wangwuPhone.hangUp();
    }

    // ---- steps

    /**
     * In the group's member picker: waits for the members it offers, checks the one of that name and confirms;
     * answers the names offered.
     */
    private static List<String> pick(Activity picker, String name) throws Exception {
        // Rows are created and bound through the adapter rather than read from laid-out children,
        // so names follows the adapter's order over all items.
        android.support.v7.widget.RecyclerView members =
                (android.support.v7.widget.RecyclerView) picker.findViewById(R.id.recycler_view);
        android.support.v7.widget.RecyclerView.Adapter adapter = members.getAdapter();
        AppRun.waitFor("the group's members", () -> adapter.getItemCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            android.support.v7.widget.RecyclerView.ViewHolder row = adapter.createViewHolder(members, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            names.add(((TextView) row.itemView.findViewById(R.id.text_group_member_list_item_name)).getText().toString());
            // The checkbox is clicked on the bound row whose shown name matches; the other rows
            // are left unticked.
            if (name.equals(names.get(i))) {
                row.itemView.findViewById(R.id.cb_group_member_list_item).performClick();
            }
        }
        // The item_more menu confirms the choice; the tests then expect the picker to be finishing
        // with a result.
        Shadows.shadowOf(picker).clickMenuItem(R.id.item_more);
        return names;
    }

    /**
     * Returns null when no dialog has been shown or the latest one has no message view.
     */
    private static String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.tv_vplus_dialog_message);
        return message == null ? null : message.getText().toString();
    }

    /** lisi's (or wangwu's) phone: an engine of the Agora stand-in, as his app's call screen drives it. */
    private static final class PeerPhone extends IRtcEngineEventHandler {
        /**
         * Events such as "in 1001", "left 1001" and "video 1001", added by the callbacks below and
         * read by saw. The list is synchronized because the callbacks and the test's checks may
         * run on different threads.
         */
        private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        private final RtcEngine engine;

        PeerPhone() throws Exception {
            // This object is the engine's handler, so its events land in events. Video is enabled
            // once here, and each call mutes or sends it.
            engine = RtcEngine.create(RuntimeEnvironment.getApplication(), "", this);
            engine.enableVideo();
        }

        /** Joins the single channel with zhangsan, as the call screen of his app does on answering. */
        void answer(boolean audioOnly) {
            // Audio only is done by muting the local video stream; lisi joins CHANNEL with his
            // uid.
            engine.muteLocalVideoStream(audioOnly);
            engine.joinChannel(null, CHANNEL, "Extra Optional Data", (int) LISI);
        }

        /** Starts a call to zhangsan as the peer's call screen does: joins the channel and sends APC_PHONE_CALL. */
        void call(Peer peer, long toId, String type) throws Exception {
            long from = userIdOf(peer);
            // The larger id comes first. Example: lisi 1002 calling zhangsan 1001 gives
            // "single_1002_1001", the same as CHANNEL.
            String channel = "single_" + Math.max(from, toId) + "_" + Math.min(from, toId);
            // Any type other than VIDEO mutes local video.
            engine.muteLocalVideoStream(!"VIDEO".equals(type));
            engine.joinChannel(null, channel, "Extra Optional Data", (int) from);
            JsonObject message = message(from, toId, "APC_PHONE_CALL",
                    "VIDEO".equals(type) ? "邀请你视频通话" : "邀请你语音通话");
            message.addProperty("sourceCode", type);
            send(peer, from, message);
        }

        /** Joins a group call's channel, as the call screen of his app does. */
        void join(String channel, String type, long uid) {
            engine.muteLocalVideoStream(!"VIDEO".equals(type));
            engine.joinChannel(null, channel, "Extra Optional Data", (int) uid);
        }

        /**
         * Leaving the channel is what zhangsan's engine sees as the peer going offline.
         */
        void hangUp() {
            engine.leaveChannel();
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            events.add("in " + uid);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            events.add("left " + uid);
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            events.add("video " + uid);
        }

        boolean saw(String event) {
            return events.contains(event);
        }
    }

    private static long userIdOf(Peer peer) throws Exception {
        // Peer keeps userId private, so it is read by reflection.
        java.lang.reflect.Field f = Peer.class.getDeclaredField("userId");
        f.setAccessible(true);
        return f.getLong(peer);
    }

    private static JsonObject message(long from, long toId, String msgType, String content) {
        JsonObject message = new JsonObject();
        // The sender and nanoTime make each clientId distinct, even for two messages in one test.
        message.addProperty("clientId", from + "-" + System.nanoTime());
        message.addProperty("fromId", from);
        message.addProperty("toId", toId);
        message.addProperty("moduleType", "SINGLE");
        message.addProperty("msgType", msgType);
        message.addProperty("messageContent", content);
        message.addProperty("displayText", content);
        return message;
    }

    private static void send(Peer peer, long from, JsonObject message) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("userId", from);
        body.add("message", message);
        // sendMessage takes the sender's userId next to the message itself.
        peer.call("com.dorlaria.msg.svr.sendMessage.biz.ext", body.toString());
    }

    /** The peer's app answers a call with an APC_PHONE_RESPOND of that code, as AgoraUtils.handleRespondMsg does. */
    private static void reply(Peer peer, long toId, String code) throws Exception {
        long from = userIdOf(peer);
        // The content text is fixed; only the code in sourceId differs between replies.
        JsonObject message = message(from, toId, "APC_PHONE_RESPOND", "未接听，点击回拨");
        message.addProperty("sourceCode", "REASON");
        message.addProperty("sourceId", code);
        send(peer, from, message);
    }

    /** The peer logged in, with what earlier tests of this class (one backend) left waiting for him pulled. */
    private static Peer peer(String userCode) throws Exception {
        Peer peer = Peer.logIn(userCode);
        // Each sync pulls one page of up to 50 messages. The loop stops once hasMore is anything
        // but "Y", so the peer starts with nothing pending from earlier tests.
        while ("Y".equals(peer.call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"page\":{\"length\":50}}")
                .get("hasMore").getAsString())) {
            // pulls the next page
        }
        return peer;
    }

    /**
     * Shared by lastPulledOrNull, which sets it, and by the tests that read it right after a
     * waitFor.
     */
    private static JsonObject lastPulled;

    /** The newest message of that type that the peer's sync (406) pulls now, or null. */
    private static JsonObject lastPulledOrNull(Peer peer, String msgType) throws Exception {
        // Scans the pulled singleMsg array from the end, so the newest message of that type wins;
        // null if none matches.
        JsonArray pulled = peer.call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"page\":{\"length\":50}}").getAsJsonArray("singleMsg");
        for (int i = pulled.size() - 1; i >= 0; i--) {
            if (msgType.equals(pulled.get(i).getAsJsonObject().get("msgType").getAsString())) {
                lastPulled = pulled.get(i).getAsJsonObject();
                return lastPulled;
            }
        }
        return null;
    }

    private static JsonObject lastPulled(Peer peer, String msgType) throws Exception {
        // Polls with fresh syncs until a message of that type arrives, then returns it.
        AppRun.waitFor("a " + msgType + " for the peer", () -> lastPulledOrNull(peer, msgType) != null);
        return lastPulled;
    }

    /** Starts a call from the chat toolbar's video or audio call app. */
    private static void startCall(ChatActivity chat, String type) {
        // Any type other than VIDEO taps the audio app.
        AppRun.tapToolbarApp(chat, "VIDEO".equals(type) ? "视频通话" : "语音通话");
    }

    /** Waits for a screen started after {@code from}, and opens it (kept, to be destroyed when it finishes). */
    @SuppressWarnings("unchecked")
    private Activity next(Activity from) throws Exception {
        // The one-element array carries the intent out of the lambda.
        final Intent[] started = new Intent[1];
        AppRun.waitFor("a screen after " + from.getClass().getSimpleName(), () -> {
            started[0] = Shadows.shadowOf(from).getNextStartedActivity();
            return started[0] != null;
        });
        Intent intent = started[0];
        // An intent without a component is resolved through the manifest first, so the test fails
        // clearly if no activity handles it.
        if (intent.getComponent() == null) {
            ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertTrue("no activity in the manifest for " + intent, found != null);
            intent = new Intent(intent).setClassName(found.activityInfo.packageName, found.activityInfo.name);
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Kept in screens so close and endScreens can destroy it. setup runs create, start and
        // resume, so the tracker marks it as the top screen.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    /** Android ends a finishing screen: pause, stop, destroy. */
    private void close(Activity activity) {
        // Only a screen that the app itself finished may be closed. Its controller is destroyed
        // once; an already destroyed screen is skipped.
        assertTrue(activity.getClass().getSimpleName() + " should be finishing", activity.isFinishing());
        for (ActivityController<? extends Activity> c : screens) {
            if (c.get() == activity && !activity.isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    private void showTopTask() {
        // With nothing resumed the task list is empty, so ActivityManager reports no top screen.
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!resumed.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = resumed.get(resumed.size() - 1).getComponentName();
            tasks.add(task);
        }
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        Shadows.shadowOf(am).setTasks(tasks);
    }

    /** The button of the respond screen with this description. */
    private static View button(Activity activity, int description) {
        // Matches the content description instead of the shown text and returns the first match.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertFalse("no button " + activity.getString(description), found.isEmpty());
        return found.get(0);
    }

    private static boolean isDialogShown(VideoChatViewActivity call) throws Exception {
        // The dialog lives in a private field, so it is read by reflection; null means it was
        // never created.
        java.lang.reflect.Field f = VideoChatViewActivity.class.getDeclaredField("confirmExitChannelDialog");
        f.setAccessible(true);
        android.app.Dialog dialog = (android.app.Dialog) f.get(call);
        return dialog != null && dialog.isShowing();
    }

    /** The name the call screen shows above the call time. */
    private static String callName(VideoChatViewActivity call) {
        // tv_name is looked up inside tv_tip's parent because the status strip's rows use the same
        // id.
        View tip = (View) call.findViewById(R.id.tv_tip).getParent();
        return ((TextView) tip.findViewById(R.id.tv_name)).getText().toString();
    }

    /** The names the call's status strip shows. */
    private static List<String> stripNames(Activity call) {
        RecyclerView strip = (RecyclerView) call.findViewById(R.id.rv_chat);
        List<String> names = new ArrayList<>();
        // A screen without the strip gives an empty list.
        for (int i = 0; strip != null && i < strip.getChildCount(); i++) {
            names.add(((TextView) strip.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the conversation named {@code name} in the messages tab and opens the chat screen it starts. */
    private ChatActivity openChatWith(Activity main, String name) throws Exception {
        final ListView list = (ListView) main.findViewById(R.id.lv_conversation);
        // -1 until the waitFor finds the row.
        final int[] position = {-1};
        AppRun.waitFor("the conversation with " + name, () -> {
            for (int i = 0; i < list.getCount(); i++) {
                // The adapter builds each row so its shown name can be compared.
                View row = list.getAdapter().getView(i, null, list);
                if (name.equals(((TextView) row.findViewById(R.id.tv_conversation_name)).getText().toString())) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The click goes through the list's item listener, which starts the chat; next then opens
        // it.
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], position[0]);
        return (ChatActivity) next(main);
    }

    /** The message of the chat's last row. */
    private static AbstractMsgHis lastMsg(ChatActivity chat) throws Exception {
        java.lang.reflect.Field f = ChatActivity.class.getDeclaredField("msgs");
        f.setAccessible(true);
        List<?> msgs = (List<?>) f.get(chat);
        // An empty chat gives a new MpMsgHis, so callers can read its fields while they wait
        // instead of failing on an empty list.
        return msgs.isEmpty() ? new com.dorlaria.beans.gen.MpMsgHis() : (AbstractMsgHis) msgs.get(msgs.size() - 1);
    }
}
