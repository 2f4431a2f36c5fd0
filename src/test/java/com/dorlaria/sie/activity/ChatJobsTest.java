/*
 * Robolectric tests of the chat screen and the screens it leads to: the viewer for pictures,
 * search, group invitations and the pages of public number articles. Each test logs the user in
 * through AppRun and has a Peer account send messages or call services on the backend. Pushes are
 * handed over with AppRun.deliverPushes before a conversation is opened from the messages tab.
 * Rows are read by creating and binding a fresh view holder for every adapter item, and the last
 * message is read through reflection on the activity's msgs list. Code that touches the backend's
 * store directly holds the backend's lock.
 */
package com.dorlaria.sie.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.activity.ChatMultipleImageShowActivity;
import com.dorlaria.activity.SearchActivity;
import com.dorlaria.activity.VBrowserActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpGroups;
import com.dorlaria.chat.activity.ChatActivity;
import com.dorlaria.file.FilePathConstants;
import com.dorlaria.meeting.activity.MeetingAskForLeaveActivity;
import com.dorlaria.meeting.activity.MeetingDetailActivity;
import com.dorlaria.sie.activity.AppRun.Peer;
import com.dorlaria.widget.ActionSheet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import server.MsgServices;
import server.Store;

/**
 * The chat screen: zhangsan opens his conversation with lisi from the messages tab; lisi's app is the
 * backend stand-in called directly, its pushes delivered as the push SDK would.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends AppTestBase {
    /**
     * Id of the logged-in user: the target of the peer's sends and the fromId expected when the
     * peer syncs.
     */
    private static final long ZHANGSAN = 1001L;
    /**
     * Id of the peer: the userId in its service calls and the id extra expected when a chat with
     * it opens.
     */
    private static final long LISI = 1002L;

    /**
     * Messages of several types each show in their own row (text, card, SMS, topic, check-in, web, phone call and
     * its answer, notice, withdrawal, meeting notice, meeting); an unknown type shows the default row. The meeting rows
     * open the meeting's details, the meeting's leave button its leave request.
     */
    @Test
    public void messagesOfEachTypeShowInTheirOwnRow() throws Exception {
        Activity main = AppRun.logIn(backend);
        Peer lisi = Peer.logIn("lisi");
        // The five-argument send takes module type, target id, message type, content and display
        // text, and the order of the sends fixes the order of the rows checked below.
        lisi.send("SINGLE", ZHANGSAN, "TEXT", "你好[微笑]", "你好");
        lisi.send("SINGLE", ZHANGSAN, "CARD", "{\"contactId\":1001,\"contactName\":\"张三\",\"contactAvatar\":\"\"}", "[名片]");
        lisi.send("SINGLE", ZHANGSAN, "SMS", "明早九点开会", "[短信]");
        lisi.send("SINGLE", ZHANGSAN, "TOPIC", "{\"topic\":\"周报\"}", "[话题]");
        lisi.send("SINGLE", ZHANGSAN, "ACTIVITYSIGN", "{\"responseContent\":[{\"title\":\"晨会签到\",\"arguments\":"
                + "{\"addressName\":\"三楼会议室\",\"signStart\":\"2024-05-06 09:00:00\",\"signEnd\":\"2024-05-06 09:30:00\"}}]}", "[签到]");
        lisi.send("SINGLE", ZHANGSAN, "WEB", "{\"responseContent\":[{\"title\":\"公司新闻\",\"summary\":\"新园区启用\",\"link\":\"\"}]}", "[图文]");
        lisi.send("SINGLE", ZHANGSAN, "APC_PHONE_CALL", "语音通话 00:32", "[语音通话]");
        lisi.send("SINGLE", ZHANGSAN, "APC_PHONE_RESPOND", "对方已挂断", "[语音通话]");
        lisi.send("SINGLE", ZHANGSAN, "NOTICE", "今晚系统升级", "[通知]");
        // The returned message id is kept so the withdrawal service can name it; this message ends
        // up as row 9, shown as a withdrawal notice.
        long sent = lisi.send("SINGLE", ZHANGSAN, "TEXT", "发错了", "发错了");
        lisi.call("com.dorlaria.msg.svr.withdrawMessage.biz.ext", "{\"userId\":" + LISI + ",\"msgId\":" + sent + "}");
        // beginDate is now plus 7,200,000 ms (two hours), so the meeting lies ahead; the service's
        // reply carries the meeting object that is then reused as message content.
        JsonObject meeting = lisi.call("com.dorlaria.meeting.svr.sendMeeting.biz.ext", "{\"meeting\":{\"meetingSubject\":"
                + "\"项目评审\",\"meetingRemark\":\"APPOINTMENT\",\"duration\":60,\"beginDate\":"
                + (System.currentTimeMillis() + 7200000L) + "},\"members\":[{\"memberSourceId\":" + ZHANGSAN + "}]}")
                .getAsJsonObject("meeting");
        long meetingId = meeting.get("meetingId").getAsLong();
        // Fields added to the returned meeting before it is sent as content; the empty address is
        // shown as "无" in row 11.
        meeting.addProperty("meetingAddress", "");
        meeting.addProperty("creationType", "APPOINTMENT");
        meeting.addProperty("meetingTags", "");
        meeting.addProperty("members", String.valueOf(ZHANGSAN));
        // info holds the notice text, checked in row 10, and is then overwritten for the
        // invitation sent as MEETINGCALL.
        meeting.addProperty("info", "会议时间已修改：项目评审");
        lisi.send("SINGLE", ZHANGSAN, "MEETINGNOTICE", meeting.toString(), "[会议通知]");
        meeting.addProperty("info", "李四邀请你参加会议：项目评审");
        lisi.send("SINGLE", ZHANGSAN, "MEETINGCALL", meeting.toString(), "[会议]");
        // A VIBRATION message with empty content is the type whose row, row 12, is expected to
        // show the default text.
        lisi.send("SINGLE", ZHANGSAN, "VIBRATION", "", "[抖一抖]");
        // Pushes are delivered before the chat opens so that the conversation with the peer
        // already exists in the messages tab.
        AppRun.deliverPushes(backend);
        ChatActivity chat = openChatWith(main, "李四");

        // Sends arrive in order, so seeing the display text of the last one means all thirteen
        // rows are loaded.
        AppRun.waitFor("thirteen rows", () -> "[抖一抖]".equals(lastMsg(chat).displayText));
        List<View> all = rows(chat);
        // Only the last 13 rows are checked; first is the adapter position of rows.get(0), because
        // viewType takes positions of the whole list, e.g. row 6 is position first + 6.
        List<View> rows = all.subList(all.size() - 13, all.size());
        int first = all.size() - 13;
        assertEquals("你好[微笑]", text(rows.get(0), R.id.text_chat_item_content));
        // The adapter returns a layout resource as the view type; messages from the peer use the
        // left-hand layouts.
        assertEquals(R.layout.item_chat_text_left, viewType(chat, first));
        assertEquals("张三", text(rows.get(1), R.id.tv_msg_item_chat_card_name));
        assertEquals("明早九点开会", text(rows.get(2), R.id.text_chat_item_content_sms));
        assertEquals("周报", text(rows.get(3), R.id.tvContent));
        assertEquals("李四发起了话题:", text(rows.get(3), R.id.tvTitle));
        assertEquals("晨会签到", text(rows.get(4), R.id.meeting_detail_title_first));
        assertEquals("三楼会议室", text(rows.get(4), R.id.check_address_tv));
        assertEquals("公司新闻", text(rows.get(5), R.id.text_msg_item_chat_web_title));
        assertEquals("语音通话 00:32", text(rows.get(6), R.id.text_chat_item_content));
        assertEquals(R.layout.item_chat_phone_call_left, viewType(chat, first + 6));
        assertEquals("对方已挂断", text(rows.get(7), R.id.text_chat_item_content));
        assertEquals(R.layout.item_chat_phone_call_respond_left, viewType(chat, first + 7));
        assertEquals("今晚系统升级", text(rows.get(8), R.id.text_chat_item_notice));
        assertEquals(R.layout.item_chat_notice, viewType(chat, first + 8));
        assertEquals("李四撤回了一条消息", text(rows.get(9), R.id.text_chat_item_notice));
        assertEquals(R.layout.item_chat_notice, viewType(chat, first + 9));
        assertEquals("会议时间已修改：项目评审", text(rows.get(10), R.id.text_chat_item_notice));
        assertEquals("项目评审", text(rows.get(11), R.id.meeting_notice_info_title));
        assertEquals("无", text(rows.get(11), R.id.meeting_notice_info_address));
        assertEquals("李四", text(rows.get(11), R.id.meeting_notice_create_person));
        // A duration of 60 is shown as "1小时".
        assertEquals("1小时", text(rows.get(11), R.id.meeting_notice_dur_time));
        assertEquals(R.layout.item_meeting_text_info, viewType(chat, first + 11));
        assertEquals(chat.getString(R.string.msg_chat_item_default_text), text(rows.get(12), R.id.text_chat_item_content));

        // Tapping the text of the notice opens the meeting's details, with its id as a String
        // extra; the leave request below gets it as a long extra.
        rows.get(10).findViewById(R.id.text_chat_item_notice).performClick();
        Intent notice = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(MeetingDetailActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(String.valueOf(meetingId), notice.getStringExtra("meetingId"));
        View leave = rows.get(11).findViewById(R.id.not_in_tv);
        // The leave button is checked through its parent's visibility before it is tapped.
        assertEquals(View.VISIBLE, ((View) leave.getParent()).getVisibility());
        leave.performClick();
        Intent askForLeave = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(MeetingAskForLeaveActivity.class.getName(), askForLeave.getComponent().getClassName());
        assertEquals(meetingId, askForLeave.getLongExtra("meetingId", 0));
        rows.get(11).findViewById(R.id.onclick_meeting_ll).performClick();
        // The details fill in asynchronously, so the title is awaited instead of asserted.
        Activity details = AppRun.next(chat);
        AppRun.waitFor("the meeting's details", () -> "项目评审".equals(
                ((TextView) details.findViewById(R.id.meeting_detail_title_first)).getText().toString()));
    }

    /** A typed text goes out; the row ends sent, and lisi's sync (406) brings it to him. */
    @Test
    public void sentTextReachesThePeer() throws Exception {
        Activity main = AppRun.logIn(backend);
        Peer lisi = Peer.logIn("lisi");
        lisi.send("SINGLE", ZHANGSAN, "在吗");
        AppRun.deliverPushes(backend);
        ChatActivity chat = openChatWith(main, "李四");

        // The spaces around the text are trimmed before sending, as the row content asserted below
        // shows.
        AppRun.type(chat, R.id.et_chat_input, "  在的，请讲  ");
        AppRun.click(chat, R.id.btn_chat_send);
        // The input is emptied as soon as the send is clicked, before any reply from the server.
        assertEquals("", ((TextView) chat.findViewById(R.id.et_chat_input)).getText().toString());
        // sendState becomes NORMAL once the server accepts the message; both the error mark and
        // the progress bar are then hidden.
        AppRun.waitFor("the sent row", () -> "NORMAL".equals(lastMsg(chat).sendState));
        assertEquals(View.GONE, stateOf(last(chat)));
        assertEquals(View.GONE, progressOf(last(chat)));
        assertEquals("在的，请讲", text(last(chat), R.id.text_chat_item_content));
        // Own messages use the right-hand text layout, against the left-hand one for the peer's.
        assertEquals(R.layout.item_chat_text_right, viewType(chat, rows(chat).size() - 1));

        // The peer's sync returns its single-chat messages in singleMsg, with the newest last.
        JsonArray pulled = lisi.call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"userId\":" + LISI + "}")
                .getAsJsonArray("singleMsg");
        assertEquals("在的，请讲", pulled.get(pulled.size() - 1).getAsJsonObject().get("messageContent").getAsString());
        assertEquals(ZHANGSAN, pulled.get(pulled.size() - 1).getAsJsonObject().get("fromId").getAsLong());
    }

    /** With the server down the row shows the error mark; a tap on it sends again once it is up. */
    @Test
    public void failedSendShowsErrorAndResendSucceeds() throws Exception {
        Activity main = AppRun.logIn(backend);
        Peer lisi = Peer.logIn("lisi");
        lisi.send("SINGLE", ZHANGSAN, "收到请回复");
        AppRun.deliverPushes(backend);
        ChatActivity chat = openChatWith(main, "李四");

        // With the backend stopped the send fails; resuming it in finally brings the backend back
        // even when the wait for the error mark throws.
        backend.stop();
        try {
            AppRun.type(chat, R.id.et_chat_input, "收到");
            AppRun.click(chat, R.id.btn_chat_send);
            AppRun.waitFor("the error mark", () -> stateOf(last(chat)) == View.VISIBLE);
        } finally {
            backend.resume(5288);
        }
        // The error mark is the resend control; tapping it after the resume sends the same message
        // again.
        last(chat).findViewById(R.id.img_chat_item_state).performClick();
        AppRun.waitFor("the resent row", () -> "NORMAL".equals(lastMsg(chat).sendState));
        assertEquals(View.GONE, stateOf(last(chat)));
        // The store is read under the backend's lock, and the message is matched by the clientId
        // the app gave it, so the row found is the resent one.
        synchronized (backend) {
            assertEquals("收到", Store.str(backend.getStore().find("messages", "clientId", lastMsg(chat).clientId), "messageContent"));
        }
    }

    /**
     * The user withdraws his message; his row becomes a withdrawal notice whose 重新编辑 puts the text back
     * into the input, and the server holds a withdrawal notice that lisi pulls in its place.
     */
    @Test
    public void ownMessageIsWithdrawnWithinThreeMinutes() throws Exception {
        Activity main = AppRun.logIn(backend);
        Peer lisi = Peer.logIn("lisi");
        lisi.send("SINGLE", ZHANGSAN, "方案发你了");
        AppRun.deliverPushes(backend);
        ChatActivity chat = openChatWith(main, "李四");
        AppRun.type(chat, R.id.et_chat_input, "发错了");
        AppRun.click(chat, R.id.btn_chat_send);
        AppRun.waitFor("the sent row", () -> "NORMAL".equals(lastMsg(chat).sendState));
        // The peer syncs once before the withdrawal, so the message has already reached it; the
        // second sync below shows what takes its place.
        lisi.call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"userId\":" + LISI + "}");

        last(chat).findViewById(R.id.text_chat_item_content).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(menu).clickOnItem(3); // copy, forward, delete, withdraw
        // Withdrawal turns the local message's msgType into WITHDRAWAL, which is what the wait
        // looks for.
        AppRun.waitFor("the withdrawn row", () -> "WITHDRAWAL".equals(lastMsg(chat).msgType));
        TextView row = (TextView) last(chat).findViewById(R.id.text_chat_item_notice);
        assertEquals(R.layout.item_chat_notice, viewType(chat, rows(chat).size() - 1));
        // A tab separates the notice from the 重新编辑 link text.
        assertEquals("你撤回了一条消息\t重新编辑", row.getText().toString());
        // The link is a ClickableSpan in the Spanned text; the first span found is the one that
        // restores the text.
        ClickableSpan[] edit = ((Spanned) row.getText()).getSpans(0, row.length(), ClickableSpan.class);
        edit[0].onClick(row); // 重新编辑: the text comes back into the input
        assertEquals("发错了", ((TextView) chat.findViewById(R.id.et_chat_input)).getText().toString());

        JsonArray pulled = lisi.call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"userId\":" + LISI + "}")
                .getAsJsonArray("singleMsg");
        JsonObject notice = pulled.get(pulled.size() - 1).getAsJsonObject();
        assertEquals("WITHDRAWAL", notice.get("msgType").getAsString());
        // The peer's copy is replaced by a notice naming the sender, not by the withdrawn text.
        assertEquals("张三撤回了一条消息", notice.get("messageContent").getAsString());
    }


    /**
     * lisi sends two pictures; a tap on the first opens the viewer, a swipe shows the second, which is saved
     * as the server has it; the QR code in it is read and followed.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageViewerSwipesSavesAndReadsQrCode() throws Exception {
        Activity main = AppRun.logIn(backend);
        Peer lisi = Peer.logIn("lisi");
        // image builds JSON content pointing at a file the backend serves, with its size in
        // pixels.
        lisi.send("SINGLE", ZHANGSAN, "IMAGE", image("team.png", 320, 200), "[图片]");
        lisi.send("SINGLE", ZHANGSAN, "IMAGE", image("join.png", 240, 240), "[图片]");
        AppRun.deliverPushes(backend);
        ChatActivity chat = openChatWith(main, "李四");
        // The second picture's name in the last message shows that both pictures have arrived.
        AppRun.waitFor("two picture rows", () -> lastMsg(chat).messageContent.contains("join.png"));
        List<View> all = rows(chat);
        // The picture before the last, the first one sent, uses the left-hand picture layout.
        assertEquals(R.layout.item_chat_pic_left, viewType(chat, all.size() - 2));

        all.get(all.size() - 2).findViewById(R.id.img_chat_item_content).performClick();
        Activity viewer = AppRun.next(chat);
        assertTrue(viewer instanceof ChatMultipleImageShowActivity);
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager_chat_multipleimage_show);
        AppRun.waitFor("the pictures in the viewer", () -> pager.getAdapter() != null);
        // The viewer opens the tapped picture at item 1000, so item 1001 is the second picture.
        assertEquals(1000, pager.getCurrentItem());
        pager.setCurrentItem(1001);

        // The menu item opens an action sheet, shown asynchronously, hence the wait for its
        // button.
        Shadows.shadowOf(viewer).clickMenuItem(R.id.menu_chat_multipe_image);
        String saveItem = viewer.getString(R.string.dialog_chat_multiple_image_save);
        AppRun.waitFor("the action sheet", () -> sheetButton(viewer, saveItem) != null);
        sheetButton(viewer, saveItem).performClick();
        String dir = FilePathConstants.APP_IMAGE_ROOT_PATH;
        // The toast after saving contains the saved file's path, which starts with the app's
        // picture folder.
        AppRun.waitFor("the saved picture", () -> AppRun.lastToast() != null && AppRun.lastToast().contains(dir));
        // The path is cut from the toast starting where the folder name first appears.
        File saved = new File(AppRun.lastToast().substring(AppRun.lastToast().indexOf(dir)));
        // The saved file must equal, byte for byte, the file the server serves.
        assertArrayEquals(download("http://server.example:5288/files/join.png"), Files.readAllBytes(saved.toPath()));

        Shadows.shadowOf(viewer).clickMenuItem(R.id.menu_chat_multipe_image);
        String qrItem = viewer.getString(R.string.dialog_chat_multiple_image_qrcode);
        AppRun.waitFor("the QR item", () -> sheetButton(viewer, qrItem) != null);
        sheetButton(viewer, qrItem).performClick();
        // The QR item starts the in-app browser with the address read from the picture.
        Intent browser = Shadows.shadowOf(viewer).getNextStartedActivity();
        assertEquals(VBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://server.example:5288/h5/notice/index.html", browser.getStringExtra("url"));
    }

    /** A picture without a QR code: once it has been looked at, the sheet still offers no QR item. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void plainPictureOffersNoQrItem() throws Exception {
        Activity main = AppRun.logIn(backend);
        Peer lisi = Peer.logIn("lisi");
        lisi.send("SINGLE", ZHANGSAN, "IMAGE", image("team.png", 320, 200), "[图片]");
        AppRun.deliverPushes(backend);
        ChatActivity chat = openChatWith(main, "李四");
        AppRun.waitFor("the picture row", () -> "IMAGE".equals(lastMsg(chat).msgType));
        last(chat).findViewById(R.id.img_chat_item_content).performClick();
        ChatMultipleImageShowActivity viewer = (ChatMultipleImageShowActivity) AppRun.next(chat);
        final ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager_chat_multipleimage_show);
        AppRun.waitFor("the picture in the viewer", () -> pager.getAdapter() != null);

        Shadows.shadowOf(viewer).clickMenuItem(R.id.menu_chat_multipe_image);
        AppRun.waitFor("the QR look-up", () -> {
            // The QR results are held in the viewer's private qrcodeResult map, keyed by pager
            // item; key 1000 means the only picture has been looked at, so the missing QR item is
            // not just a look-up still running.
            java.lang.reflect.Field f = ChatMultipleImageShowActivity.class.getDeclaredField("qrcodeResult");
            f.setAccessible(true);
            return f.get(viewer) != null && ((java.util.Map<?, ?>) f.get(viewer)).containsKey(1000);
        });
        assertEquals(null, sheetButton(viewer, viewer.getString(R.string.dialog_chat_multiple_image_qrcode)));
    }

    /**
     * From the search bar of the messages tab, a keyword finds the conversations that hold it (a single chat
     * and a group), a hit lists its messages and opens the chat at the message; a keyword found nowhere says so.
     * (Colleagues and groups: the next test.)
     */
    @Test
    public void searchFindsMessagesAndOpensTheChat() throws Exception {
        Activity main = AppRun.logIn(backend);
        Peer lisi = Peer.logIn("lisi");
        lisi.send("SINGLE", ZHANGSAN, "季度报告已发你邮箱");
        lisi.send("GROUP", 101L, "报告模板在群文件里");
        AppRun.deliverPushes(backend);
        // One single chat and one group conversation are expected after the two sends.
        final ListView conversations = (ListView) main.findViewById(R.id.lv_conversation);
        AppRun.waitFor("two conversations", () -> conversations.getCount() == 2);

        AppRun.click(main, R.id.tv_conversation_search);
        SearchActivity search = (SearchActivity) AppRun.next(main);
        AppRun.type(search, R.id.edit_content, "报告");
        // The message section is counted as hits draws it, head and foot included.
        AppRun.waitFor("the message hits", () -> hits(search, SearchActivity.MAIN_ITEM_VIEW_TYPE_MSGS).size() == 3);
        View single = null;
        // The hit of the single chat is picked by the conversation's name, since the group holds
        // the keyword too.
        for (View hit : hits(search, SearchActivity.MAIN_ITEM_VIEW_TYPE_MSGS)) {
            if ("李四".equals(text(hit, R.id.tv_name))) {
                single = hit;
            }
        }
        // The single chat holds one matching message, so the count reads 1.
        assertEquals(search.getString(R.string.msg_count, 1), text(single, R.id.tv_msg_count));
        single.performClick();
        Activity list = AppRun.next(search);
        RecyclerView found = (RecyclerView) list.findViewById(R.id.recycler_view);
        List<View> rows = rows(found);
        // Row 0 of the results is the head with the count and the keyword; row 1 is the message
        // itself.
        assertEquals(list.getString(R.string.total_relative_chat_msg, 1, "报告"), text(rows.get(0), R.id.tv_head));
        rows.get(1).performClick();
        Activity chat = AppRun.next(list);
        assertTrue(chat instanceof ChatActivity);
        // The chat opens with the peer's id and a non-empty appointedClientId, the message to
        // show.
        assertEquals(LISI, chat.getIntent().getLongExtra("id", 0));
        assertTrue(chat.getIntent().getStringExtra("appointedClientId").length() > 0);

        // The search screen is still alive under the chat, so typing into it runs a new search.
        AppRun.type(search, R.id.edit_content, "没有的内容");
        AppRun.waitFor("the no-hit notice", () -> search.findViewById(R.id.tv_no_data).getVisibility() == View.VISIBLE);
    }

    /**
     * A colleague who is among the user's contacts (the contacts tab's sync) and a group of his (the group
     * sync at login) are found from the search bar of the messages tab; each hit opens its chat.
     */
    @Test
    public void searchFindsColleagueAndGroupAndOpensTheirChats() throws Exception {
        // Friendship rows in both directions are put straight into the store before login, so the
        // contacts sync at login lists the peer.
        synchronized (backend) {
            for (long[] pair : new long[][]{{ZHANGSAN, LISI}, {LISI, ZHANGSAN}}) {
                JsonObject row = new JsonObject();
                row.addProperty("userId", pair[0]);
                row.addProperty("friendId", pair[1]);
                backend.getStore().insert("friends", "contactId", row);
            }
        }
        Activity main = AppRun.logIn(backend);
        ListView contacts = (ListView) main.findViewById(R.id.list_contact);
        // The contacts tab is read with the helper of the contacts tests.
        AppRun.waitFor("the colleague in the contacts tab", () -> ContactJobsTest.rowNames(contacts).contains("李四"));
        // The group comes from the group sync at login into the local database, looked up by its
        // id 101.
        AppRun.waitFor("the synced group", () -> VPClient.getDao(MpGroups.class).queryForId(101L) != null);

        AppRun.click(main, R.id.tv_conversation_search);
        SearchActivity search = (SearchActivity) AppRun.next(main);
        AppRun.type(search, R.id.edit_content, "李四");
        // Two rows in the contact section: index 1 is the colleague, as the assertion on its name
        // below shows.
        AppRun.waitFor("the colleague hit", () -> hits(search, SearchActivity.MAIN_ITEM_VIEW_TYPE_CONTACT).size() == 2);
        View colleague = hits(search, SearchActivity.MAIN_ITEM_VIEW_TYPE_CONTACT).get(1);
        assertEquals("李四", text(colleague, R.id.tv_name));
        colleague.performClick();
        Activity single = AppRun.next(search);
        assertTrue(single instanceof ChatActivity);
        assertEquals("SINGLE", ((ChatActivity) single).getModuleType());
        assertEquals(LISI, single.getIntent().getLongExtra("id", 0));

        AppRun.type(search, R.id.edit_content, "研发");
        // "研发" matches the group's name but no contact, so the contact section is empty while the
        // group section has two rows.
        AppRun.waitFor("the group hit", () -> hits(search, SearchActivity.MAIN_ITEM_VIEW_TYPE_GROUP_CHAT).size() == 2);
        assertTrue(hits(search, SearchActivity.MAIN_ITEM_VIEW_TYPE_CONTACT).isEmpty());
        View group = hits(search, SearchActivity.MAIN_ITEM_VIEW_TYPE_GROUP_CHAT).get(1);
        assertEquals("研发交流群", text(group, R.id.tv_name));
        group.performClick();
        Activity groupChat = AppRun.next(search);
        assertTrue(groupChat instanceof ChatActivity);
        assertEquals(101L, groupChat.getIntent().getLongExtra("id", 0));
        assertEquals("GROUP", ((ChatActivity) groupChat).getModuleType());
    }

    // ---- steps

    /**
     * A group join application (a service message) opens the invitations screen from its row; the group master
     * agrees and the applicant is a member (243 then 227).
     */
    @Test
    public void masterAgreesToGroupJoinApplication() throws Exception {
        // Group 102 is put in the store with the user as master and only member; agreeing should
        // bring it to two members.
        Store store = backend.getStore();
        JsonObject group = JsonParser.parseString("{\"groupId\":102,\"groupName\":\"项目群\",\"groupStatus\":\"A\","
                + "\"groupType\":\"PERSONAL\",\"groupMaster\":1001,\"orgId\":1,\"lastUpdate\":0}").getAsJsonObject();
        store.insert("groups", "groupId", group);
        store.insert("groupMembers", "memberId", JsonParser.parseString("{\"groupId\":102,\"userId\":1001}").getAsJsonObject());
        // A SERVFORWARD message from public number 6 with sourceCode GROUPJOINAPPLY, sourceId
        // naming the group and attribute1 holding 1003 is delivered as the server would.
        ChatActivity chat = publicNoMessage(AppRun.logIn(backend), JsonParser.parseString("{\"msgType\":\"SERVFORWARD\","
                + "\"fromId\":6,\"sourceCode\":\"GROUPJOINAPPLY\",\"sourceId\":\"102\",\"attribute1\":\"1003\","
                + "\"messageContent\":\"王五申请加入群聊项目群\",\"displayText\":\"入群申请\"}").getAsJsonObject());
        last(chat).findViewById(R.id.text_chat_item_content).performClick();
        Activity invitations = AppRun.next(chat);
        ListView applications = (ListView) invitations.findViewById(R.id.lv_group_invitation);
        // The application row is built with getView, which does not depend on the list having been
        // laid out.
        View row = applications.getAdapter().getView(0, null, applications);
        assertEquals("王五申请加入群聊项目群", text(row, R.id.tv_invitation_content));
        row.findViewById(R.id.btn_invitation_agree).performClick();

        // The toast 已同意 marks the end of the agreement; the store and the row's button are checked
        // only after it.
        AppRun.waitFor("the agreed application", () -> "已同意".equals(AppRun.lastToast()));
        assertEquals(2, store.filter("groupMembers", "groupId", 102).size());
        assertEquals("已同意", text(applications.getAdapter().getView(0, null, applications), R.id.btn_invitation_agree));
    }

    /** A public number's article (a WEB row's item without a link) opens in H5NewsActivity on the server's page. */
    @Test
    public void publicNumberArticleOpensItsPage() throws Exception {
        // A WEB message whose item has a materialId and itemId but no link.
        JsonObject article = JsonParser.parseString("{\"msgType\":\"WEB\",\"fromId\":6,\"displayText\":\"新园区启用\"}")
                .getAsJsonObject();
        article.addProperty("messageContent", "{\"responseContent\":[{\"title\":\"新园区启用\",\"summary\":\"下周一启用\","
                + "\"materialId\":1,\"itemId\":\"1\"}]}");
        ChatActivity chat = publicNoMessage(AppRun.logIn(backend), article);
        last(chat).findViewById(R.id.text_msg_item_chat_web_title).performClick();
        Activity page = AppRun.next(chat);
        // The page's WebView is found by the id 100; the URL it last loaded is fetched again and
        // must hold the article's title as a heading.
        String url = Shadows.shadowOf((WebView) page.findViewById(100)).getLastLoadedUrl();
        assertTrue(url, new String(download(url), StandardCharsets.UTF_8).contains("<h1>新园区启用</h1>"));
    }

    /**
     * Delivers public number msg.fromId's message (its fields) to zhangsan as the server does, with its push; opens
     * its conversation (by its displayText) and waits for its row.
     */
    private static ChatActivity publicNoMessage(Activity main, JsonObject msg) throws Exception {
        // Fields that make the message a public number message addressed to the user.
        msg.addProperty("moduleType", "PUBLICNO");
        msg.addProperty("fromType", "PUBLICNO");
        msg.addProperty("toId", ZHANGSAN);
        JsonArray to = new JsonArray();
        to.add(ZHANGSAN);
        synchronized (backend) {
            // The delivery is done on the backend's store under its lock, then the push goes out
            // like any other.
            MsgServices.deliver(backend.getStore(), msg, to);
        }
        AppRun.deliverPushes(backend);
        // The conversation is found by its last text, the message's displayText, not by a name.
        ChatActivity chat = openConversation(main, R.id.tv_conversation_content, Store.str(msg, "displayText"));
        // The chat is returned only once at least one row is there.
        AppRun.waitFor("the message's row", () -> !rows(chat).isEmpty());
        return chat;
    }

    /** Taps the conversation named {@code name} in the messages tab and opens the chat screen it starts. */
    static ChatActivity openChatWith(Activity main, String name) throws Exception {
        return openConversation(main, R.id.tv_conversation_name, name);
    }

    /** As {@link #openChatWith}, for the conversation whose view {@code id} (name or last text) shows {@code text}. */
    static ChatActivity openConversation(Activity main, int id, String text) throws Exception {
        final ListView list = (ListView) main.findViewById(R.id.lv_conversation);
        // A one-element array, so that the lambda can record the position it finds.
        final int[] position = {-1};
        AppRun.waitFor("the conversation of " + text, () -> {
            for (int i = 0; i < list.getCount(); i++) {
                // Each item is built with getView, so conversations outside the visible part of
                // the list are matched too; the wait retries until one matches.
                if (text.equals(text(list.getAdapter().getView(i, null, list), id))) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The position doubles as the item id for the click.
        list.performItemClick(list.getAdapter().getView(position[0], null, list), position[0], position[0]);
        Activity chat = AppRun.next(main);
        assertTrue(chat instanceof ChatActivity);
        return (ChatActivity) chat;
    }

    /** An IMAGE message's content for a picture of the stand-in. */
    private static String image(String name, int width, int height) {
        // The clientId is the name plus System.nanoTime(), so two sends of the same picture get
        // different ids.
        return "{\"clientId\":\"" + name + System.nanoTime() + "\",\"webPath\":\"http://server.example:5288/files/"
                + name + "\",\"width\":" + width + ",\"height\":" + height + "}";
    }

    /** The button of the shown action sheet with this text, or null. */
    static Button sheetButton(Activity activity, String text) {
        // Only an ActionSheet whose dialog is showing is searched; with none, null is returned.
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof ActionSheet && ((ActionSheet) f).getDialog() != null) {
                ViewGroup sheet = (ViewGroup) ((ActionSheet) f).getDialog().getWindow().getDecorView();
                List<View> found = new ArrayList<>();
                // FIND_VIEWS_WITH_TEXT also returns views whose text merely contains the given
                // text, so the loop below keeps only a Button with the exact text.
                sheet.findViewsWithText((ArrayList<View>) (List) found, text, View.FIND_VIEWS_WITH_TEXT);
                for (View v : found) {
                    if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                        return (Button) v;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the whole response at the URL into memory, 8192 bytes at a time.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** The rows (head, hits, foot) of one section of the search screen, as its inner list draws them. */
    private static List<View> hits(SearchActivity search, int section) {
        RecyclerView outer = (RecyclerView) search.findViewById(R.id.recycler_view);
        // A hidden list or one without an adapter, as when nothing matches, gives an empty list.
        if (outer.getVisibility() != View.VISIBLE || outer.getAdapter() == null) {
            return new ArrayList<>();
        }
        // An exact 480 by 2000 measure and layout makes the outer list create its children; only
        // sections placed within that height can be found.
        outer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        outer.layout(0, 0, 480, 2000);
        for (int i = 0; i < outer.getChildCount(); i++) {
            // Each section child holds its own inner list, also with the id recycler_view, whose
            // rows are returned.
            if (outer.getAdapter().getItemViewType(outer.getChildAdapterPosition(outer.getChildAt(i))) == section) {
                return rows((RecyclerView) outer.getChildAt(i).findViewById(R.id.recycler_view));
            }
        }
        return new ArrayList<>();
    }

    /** The rows of a list as it draws them. */
    private static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        // Without an adapter the list gives no rows.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The rows of the message list as the list draws them. */
    static List<View> rows(ChatActivity chat) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_chat_msg);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for every item, so the rows reflect the adapter's
            // data when this is called, not what is on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /**
     * Fails with an index error when the list is empty.
     */
    private static View last(ChatActivity chat) {
        List<View> rows = rows(chat);
        return rows.get(rows.size() - 1);
    }

    /** The message of the last row. */
    static AbstractMsgHis lastMsg(ChatActivity chat) throws Exception {
        // The private msgs list of the chat is read through reflection; its last entry is the
        // newest message, and an empty list throws.
        java.lang.reflect.Field f = ChatActivity.class.getDeclaredField("msgs");
        f.setAccessible(true);
        List<?> msgs = (List<?>) f.get(chat);
        return (AbstractMsgHis) msgs.get(msgs.size() - 1);
    }

    /**
     * position is an adapter position in the whole message list.
     */
    private static int viewType(ChatActivity chat, int position) {
        return ((RecyclerView) chat.findViewById(R.id.rv_chat_msg)).getAdapter().getItemViewType(position);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // Null when the row has no view with this id.
        return view == null ? null : view.getText().toString();
    }

    /**
     * Visibility of the row's send-error mark.
     */
    private static int stateOf(View row) {
        return row.findViewById(R.id.img_chat_item_state).getVisibility();
    }

    /**
     * Visibility of the row's sending progress bar.
     */
    private static int progressOf(View row) {
        return row.findViewById(R.id.pb_chat_item_state).getVisibility();
    }
}
