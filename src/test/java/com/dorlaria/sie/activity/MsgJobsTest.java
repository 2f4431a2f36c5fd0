/*
 * Runs messaging end to end: a second seeded user logs in as a Peer and sends through the shared
 * backend, deliverPushes hands the backend's queued pushes to the app, and the tests then poll the
 * conversation list, the local DAOs, the notification shadow and the preferences. Syncing runs in
 * the background, so checks go through AppRun.waitFor, and syncRunning reads the push dispatcher's
 * private flag to tell when a pull has ended. The row helpers have the adapter build each row, so
 * they see what the list would draw without any layout pass.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpGroupMsgHis;
import com.dorlaria.beans.gen.MpMsgHis;
import com.dorlaria.chat.activity.ChatActivity;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.sie.activity.AppRun.Peer;
import com.dorlaria.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Messages arrive: another seeded user (lisi) sends through the backend stand-in as his app would; the
 * stand-in's push outbox is delivered to the app's push service as the push SDK would; the messages tab shows
 * what the app pulled and stored.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgJobsTest extends AppTestBase {
    /**
     * Ids of the logged-in user, the peer and the seeded group; notifications are looked up by
     * these ids cast to int.
     */
    private static final long ZHANGSAN = 1001L;
    private static final long LISI = 1002L;
    private static final long GROUP = 101L;

    /** More than one page of single and group messages; list, unread counts, notifications, badge. */
    @Test
    public void pushedMessagesArePulledInPagesAndListedWithUnreadCounts() throws Exception {
        Activity main = logIn();
        Peer lisi = Peer.logIn("lisi");
        // 45 single and 12 group messages, 57 in all, so the pull spans more than one page.
        for (int i = 1; i <= 45; i++) {
            lisi.send("SINGLE", ZHANGSAN, "你好 " + i);
        }
        for (int i = 1; i <= 12; i++) {
            lisi.send("GROUP", GROUP, "开会 " + i);
        }
        deliverPushes();
        final ListView list = conversationList(main);
        // Each conversation is found by its last message text, not its position, because the order
        // depends on when each was synced.
        AppRun.waitFor("both conversations with all unread", () -> list.getCount() == 2
                && "12".equals(row(list, position(list, "开会 12"), R.id.tv_conversation_unread))
                && "45".equals(row(list, position(list, "你好 45"), R.id.tv_conversation_unread)));
        assertEquals("李四", row(list, position(list, "你好 45"), R.id.tv_conversation_name));
        assertEquals(45, VPClient.getDao(MpMsgHis.class).countOf());
        assertEquals(12, VPClient.getDao(MpGroupMsgHis.class).countOf());
        ShadowNotificationManager notifications = notifications();
        // One notification per conversation, with the peer's id as the key for the single chat and
        // the group id for the group.
        assertNotNull(notifications.getNotification((int) LISI));
        assertNotNull(notifications.getNotification((int) GROUP));
        Intent badge = lastBroadcast("android.intent.action.BADGE_COUNT_UPDATE");
        // The badge sums both unread counts: 45 + 12 = 57.
        assertEquals(57, badge.getIntExtra("badge_count", 0));

        // a tap opens the single chat's screen: the activity that handles <package>.single.chat
        int lisiRow = position(list, "你好 45");
        // The click uses a freshly built row view; the started intent must name the chat activity
        // with the peer's id and name.
        list.performItemClick(rowView(list, lisiRow), lisiRow, lisiRow);
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(LISI, opened.getLongExtra("id", 0));
        assertEquals("李四", opened.getStringExtra("name"));
    }

    /** One push brings two pages; the next sync asks past the newest message pulled. */
    @Test
    public void syncOfTwoPagesKeepsTheNewestStamp() throws Exception {
        logIn();
        Peer lisi = Peer.logIn("lisi");
        for (int i = 1; i <= 54; i++) {
            lisi.send("SINGLE", ZHANGSAN, "第" + i + "条");
        }
        synchronized (backend) {
            // Clearing the queued pushes under the backend's lock means the app never hears of the
            // first 54 messages.
            backend.getStore().list("pushes").clear(); // the phone was off line
        }
        // Only this 55th push arrives, so its sync must fetch all 55 messages across two pages.
        lisi.send("SINGLE", ZHANGSAN, "第55条");
        deliverPushes();
        // Also waits for the dispatcher's flag to drop, so the stamp has been written before it is
        // read.
        AppRun.waitFor("both pages", () -> VPClient.getDao(MpMsgHis.class).countOf() == 55 && !syncRunning());
        long newest = VPClient.getDao(MpMsgHis.class).queryRawValue("select max(MSG_STAMP) from MP_MSG_HIS");
        // The stored maximum stamp, kept per user, must equal the newest stored message, so the
        // next sync starts after it.
        assertEquals(newest, SharedPreferencesUtils.getLong("SINGLE_MAX_MSGSTAMP_" + ZHANGSAN, 0L));
    }

    /** A pinned conversation comes first; a muted one shows its mark and gives no notification. */
    @Test
    public void pinnedConversationComesFirstAndMutedOneGivesNoNotification() throws Exception {
        Activity main = logIn();
        Peer lisi = Peer.logIn("lisi");
        lisi.send("SINGLE", ZHANGSAN, "在吗");
        lisi.send("GROUP", GROUP, "大家好");
        deliverPushes();
        final ListView list = conversationList(main);
        AppRun.waitFor("two conversations", () -> list.getCount() == 2);
        // the one listed second is pinned, the other muted
        String pinned = row(list, 1, R.id.tv_conversation_content);
        String muted = row(list, 0, R.id.tv_conversation_content);
        // Menu item 0 pins; once pinned, that row moves to position 0, so position 1 is the other
        // conversation, which item 1 then mutes.
        longPressAndChoose(list, 1, 0);
        AppRun.waitFor("the pinned one first", () -> pinned.equals(row(list, 0, R.id.tv_conversation_content)));
        longPressAndChoose(list, 1, 1);
        AppRun.waitFor("the mute mark", () -> rowView(list, 1).findViewById(R.id.tv_conversation_silence).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rowView(list, 0).findViewById(R.id.tv_conversation_silence).getVisibility());

        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        lisi.send("GROUP", GROUP, "明天见");
        lisi.send("SINGLE", ZHANGSAN, "收到请回复");
        deliverPushes();
        // Maps each conversation's old last text to the new one it receives, so order and
        // notifications can be checked without knowing which was pinned.
        String pinnedNow = "在吗".equals(pinned) ? "收到请回复" : "明天见";
        String mutedNow = "在吗".equals(muted) ? "收到请回复" : "明天见";
        AppRun.waitFor("both new messages, the pinned one first", () -> pinnedNow.equals(row(list, 0, R.id.tv_conversation_content))
                && mutedNow.equals(row(list, 1, R.id.tv_conversation_content)));
        long pinnedId = "在吗".equals(pinned) ? LISI : GROUP;
        long mutedId = "在吗".equals(muted) ? LISI : GROUP;
        assertNotNull(notifications().getNotification((int) pinnedId));
        assertNull(notifications().getNotification((int) mutedId));
    }

    /** The user's reply shows unread until the peer's app reports it read; then a receipt makes it read. */
    @Test
    public void replyShowsReadAfterThePeerReadsIt() throws Exception {
        Activity main = logIn();
        Peer lisi = Peer.logIn("lisi");
        lisi.send("SINGLE", ZHANGSAN, "方案看了吗");
        deliverPushes();
        final ListView list = conversationList(main);
        AppRun.waitFor("lisi's message", () -> list.getCount() == 1);

        // what the chat screen does with the user's text
        AbstractMsgHis reply = VPIMClient.getInstance().getDefaultMsgBean(null, LISI, ZHANGSAN, "SINGLE", "TEXT", 0, 3,
                "{\"text\":\"看了\"}", "看了", null);
        VPIMClient.getInstance().getMsgRequestManager().sendMessage(reply, ZHANGSAN, reply.clientId);
        // The list is refreshed on every poll, since sending alone may not redraw it.
        AppRun.waitFor("the sent reply, unread", () -> {
            VPIMClient.getInstance().refreshMessageList();
            return "看了".equals(row(list, 0, R.id.tv_conversation_content))
                    && "[未读]".equals(row(list, 0, R.id.tv_conversation_read));
        });

        // The peer marks its side read up to the reply's stamp; the resulting push brings the
        // receipt that flips the mark to read.
        lisi.call("com.dorlaria.msg.svr.updateReadSingleMsgFlag.biz.ext",
                "{\"userId\":" + LISI + ",\"conversationId\":" + ZHANGSAN + ",\"maxMsgId\":" + reply.msgStamp + "}");
        deliverPushes();
        AppRun.waitFor("the reply read", () -> "[已读]".equals(row(list, 0, R.id.tv_conversation_read)));
    }

    /** A CLEAN push wipes the user's database and login; the next start asks for a login. */
    @Test
    public void cleanPushWipesTheUsersData() throws Exception {
        logIn();
        Peer.logIn("lisi").send("SINGLE", ZHANGSAN, "记得备份");
        deliverPushes();
        AppRun.waitFor("the stored message", () -> VPClient.getDao(MpMsgHis.class).countOf() == 1);
        Context app = RuntimeEnvironment.getApplication();
        // The database file is named after user id 1001 and must exist before the CLEAN push.
        assertTrue(app.getDatabasePath("vp_1001.db").exists());

        // The CLEAN push for user 1001 must delete that database, clear the current user and
        // LAST_USER_ID, so the next process opens the full login.
        deliverPush("{\"actionId\":\"CLEAN\",\"actionCategory\":\"CLEAN_DATA\",\"actionData\":{\"userId\":1001}}");
        assertFalse(app.getDatabasePath("vp_1001.db").exists());
        assertNull(VPClient.getInstance().getCurrentUser());
        assertEquals(0L, SharedPreferencesUtils.getLong("LAST_USER_ID", 0L));
        AppRun.newProcess();
        assertEquals(LoginActivity.class, AppRun.next(AppRun.launch()).getClass());
    }

    /** A sync the server refuses leaves the app ready: the next push pulls the messages. */
    @Test
    public void refusedSyncDoesNotStopTheNextOne() throws Exception {
        Activity main = logIn();
        // The valid session id is kept so it can be restored after the refused sync.
        String session = SharedPreferencesUtils.getString("vsessionid", "");
        Peer.logIn("lisi").send("SINGLE", ZHANGSAN, "第一条");
        // An unknown session id makes the server refuse the sync started by the next push.
        SharedPreferencesUtils.setString("vsessionid", "expired");
        deliverPushes();
        final ListView list = conversationList(main);
        // Waits for the refused attempt to end; nothing was stored, so the list is empty.
        AppRun.waitFor("the refused sync", () -> !syncRunning());
        assertEquals(0, list.getCount());

        SharedPreferencesUtils.setString("vsessionid", session);
        Peer.logIn("lisi").send("SINGLE", ZHANGSAN, "第二条");
        deliverPushes();
        // After the session is restored, one push pulls both messages into the same conversation,
        // giving an unread count of 2.
        AppRun.waitFor("both messages", () -> list.getCount() == 1 && "2".equals(row(list, 0, R.id.tv_conversation_unread)));
    }

    /** A message the server refuses (no such receiver) ends as failed, no longer pending. */
    @Test
    public void messageToAnUnknownUserFails() throws Exception {
        logIn();
        // Receiver 4040 is not a seeded user, so the server refuses the message.
        final AbstractMsgHis msg = VPIMClient.getInstance().getDefaultMsgBean(null, 4040, ZHANGSAN, "SINGLE", "TEXT", 0, 3,
                "{\"text\":\"hi\"}", "hi", null);
        VPIMClient.getInstance().getMsgRequestManager().sendMessage(msg, ZHANGSAN, msg.clientId);
        // The message counts as pending right after sending; the refusal sets its state to ERROR
        // and removes it from the pending set.
        assertTrue(VPIMClient.getInstance().isPendingMsg(msg.clientId));
        AppRun.waitFor("the refusal", () -> !"PENDING".equals(msg.sendState));
        assertEquals("ERROR", msg.sendState);
        assertFalse(VPIMClient.getInstance().isPendingMsg(msg.clientId));
    }

    // ---- steps

    private static Activity logIn() throws Exception {
        return AppRun.logIn(backend);
    }

    private static void deliverPushes() throws Exception {
        AppRun.deliverPushes(backend);
    }

    private static void deliverPush(String payload) {
        AppRun.deliverPush(payload);
    }

    private static boolean syncRunning() throws Exception {
        // Reads the dispatcher singleton's private flag through reflection; the tests use it to
        // know that a sync has finished.
        java.lang.reflect.Field f = com.dorlaria.msg.PushMessageDispatcher.class.getDeclaredField("isRequestingUnMessage");
        f.setAccessible(true);
        return f.getBoolean(com.dorlaria.msg.PushMessageDispatcher.getInstance());
    }

    private static ListView conversationList(Activity main) {
        return (ListView) main.findViewById(R.id.lv_conversation);
    }

    /** The row as the list draws it. */
    private static View rowView(ListView list, int position) {
        // A null convertView makes the adapter build a new row each time, so helpers read current
        // data without layout, but the view is never the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String row(ListView list, int position, int id) {
        // Out-of-range positions, such as -1 from position, return null so that waitFor conditions
        // stay false instead of throwing.
        if (position < 0 || position >= list.getCount()) {
            return null;
        }
        TextView text = (TextView) rowView(list, position).findViewById(id);
        // A hidden view counts as null, so a row without an unread count or a read mark never
        // matches a text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** The position of the row whose last message is {@code text}, -1 when none. */
    private static int position(ListView list, String text) {
        // Returns the first matching row.
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(row(list, i, R.id.tv_conversation_content))) {
                return i;
            }
        }
        return -1;
    }

    private static void longPressAndChoose(ListView list, int position, int item) {
        View row = rowView(list, position);
        // Calls the long-click listener directly, then clicks the chosen item in the newest alert
        // dialog, which is the menu it opened.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(dialog).clickOnItem(item);
    }

    private static ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent lastBroadcast(String action) {
        Intent last = null;
        // Keeps the last matching broadcast, so a later badge update overrides earlier ones; the
        // assertion fails when none was sent.
        for (Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        assertNotNull("no broadcast " + action, last);
        return last;
    }
}
