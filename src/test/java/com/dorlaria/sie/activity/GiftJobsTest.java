package com.dorlaria.sie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.AbstractMsgHis;
import com.dorlaria.beans.gen.MpGifts;
import com.dorlaria.chat.activity.ChatActivity;
import com.dorlaria.lmgift.gift.GiftChooseActivity;
import com.dorlaria.lmgift.gift.GiftShowActivity;
import com.dorlaria.lmgift.luckymoney.LuckyMoneyGetActivity;
import com.dorlaria.lmgift.luckymoney.LuckyMoneySendActivity;
import com.dorlaria.lmgift.pay.WalletPay;
import com.dorlaria.sie.activity.AppRun.Peer;
import com.dorlaria.utils.IntentManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import server.Store;

/**
 * Gifts and lucky money in the chat: zhangsan's app from its start; lisi's app is the backend stand-in
 * called directly. The gift chooser and the lucky money screen open from the chat toolbar's apps.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest extends AppTestBase {
    private static final long ZHANGSAN = 1001L;
    private static final long LISI = 1002L;

    @Before
    public void newWallet() {
        WalletPay.reset();
    }

    /** Job: a gift of the catalogue (521) is chosen and sent; the server holds it for lisi, with its gift. */
    @Test
    public void chosenGiftIsSentIntoTheChat() throws Exception {
        ChatActivity chat = chatWithLisi();
        GiftChooseActivity chooser = openGiftChooser(chat);
        assertEquals("送给：李四", text(chooser, R.id.txt_gift_target));
        GridView grid = (GridView) chooser.findViewById(R.id.gv_gift);
        AppRun.waitFor("the catalogue", () -> grid.getCount() == 2);
        chooseGift(grid, 2L);
        AppRun.type(chooser, R.id.et_gift_greeting, "生日快乐");
        AppRun.click(chooser, R.id.btn_gift_send);
        returnResult(chooser, chat);

        AppRun.waitFor("the sent gift", () -> "NORMAL".equals(ChatJobsTest.lastMsg(chat).sendState));
        View row = last(chat);
        assertEquals(R.layout.item_chat_gift_right, viewType(chat));
        assertEquals("[礼物]", ((TextView) row.findViewById(R.id.txt_gift_name)).getText().toString());
        JsonArray pulled = Peer.logIn("lisi").call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"userId\":" + LISI + "}")
                .getAsJsonArray("singleMsg");
        JsonObject gift = pulled.get(pulled.size() - 1).getAsJsonObject();
        assertEquals("GIFT", gift.get("msgType").getAsString());
        assertEquals("2", gift.get("attribute1").getAsString());
        JsonObject content = JsonParser.parseString(gift.get("messageContent").getAsString()).getAsJsonObject();
        assertEquals("生日快乐", content.get("greeting").getAsString());
        assertEquals(LISI, content.get("targetId").getAsLong());
    }

    /** Job: the gift lisi sends shows in its row with the catalogue's picture; a tap plays its animation. */
    @Test
    public void receivedGiftShowsInItsRow() throws Exception {
        Activity main = AppRun.logIn(backend);
        AppRun.waitFor("the catalogue stored at login", () -> VPClient.getDao(MpGifts.class).queryForId(1L) != null);
        Peer.logIn("lisi").send("SINGLE", ZHANGSAN, "GIFT",
                "{\"giftId\":1,\"greeting\":\"辛苦了\",\"targetId\":1001,\"targetName\":\"张三\"}", "[礼物]");
        AppRun.deliverPushes(backend);
        ChatActivity chat = ChatJobsTest.openChatWith(main, "李四");

        AppRun.waitFor("the gift row", () -> "GIFT".equals(ChatJobsTest.lastMsg(chat).msgType));
        assertEquals(R.layout.item_chat_gift_left, viewType(chat));
        View row = last(chat);
        assertEquals("[礼物]", ((TextView) row.findViewById(R.id.txt_gift_name)).getText().toString());
        row.findViewById(R.id.relative_gift_content).performClick();
        Intent shown = Shadows.shadowOf(chat).getNextStartedActivity();
        assertEquals(GiftShowActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("http://server.example:5288/gift/1/anim.gif", shown.getStringArrayListExtra("extra_url").get(0));
    }

    /** Job: the row of a received gift names whom it is for. */
    @Test
    public void receivedGiftRowNamesItsTarget() throws Exception {
        Activity main = AppRun.logIn(backend);
        AppRun.waitFor("the catalogue stored at login", () -> VPClient.getDao(MpGifts.class).queryForId(1L) != null);
        Peer.logIn("lisi").send("SINGLE", ZHANGSAN, "GIFT",
                "{\"giftId\":1,\"greeting\":\"辛苦了\",\"targetId\":1001,\"targetName\":\"张三\"}", "[礼物]");
        AppRun.deliverPushes(backend);
        AppRun.waitFor("张三's name known", () -> !VPClient.getInstance().getUserInfoManager().getName(ZHANGSAN).isEmpty());
        ChatActivity chat = ChatJobsTest.openChatWith(main, "李四");

        AppRun.waitFor("the gift row", () -> "GIFT".equals(ChatJobsTest.lastMsg(chat).msgType));
        assertEquals("张三", ((TextView) last(chat).findViewById(R.id.txt_gift_target)).getText().toString());
    }

    /**
     * A gift withdrawn from the catalogue after the chooser showed it is refused; the row shows the error mark. Once
     * it is offered again, one tap on the mark sends it once.
     */
    @Test
    public void withdrawnGiftIsRefusedThenResentOnce() throws Exception {
        ChatActivity chat = chatWithLisi();
        GiftChooseActivity chooser = openGiftChooser(chat);
        GridView grid = (GridView) chooser.findViewById(R.id.gv_gift);
        AppRun.waitFor("the catalogue", () -> grid.getCount() == 2);
        chooseGift(grid, 1L);
        JsonObject flowers;
        synchronized (backend) {
            flowers = backend.getStore().find("gifts", "giftId", 1L);
            flowers.addProperty("status", "X");
        }
        try {
            AppRun.click(chooser, R.id.btn_gift_send);
            returnResult(chooser, chat);
            AppRun.waitFor("the refused gift", () -> "ERROR".equals(ChatJobsTest.lastMsg(chat).sendState));
            assertEquals(View.VISIBLE, last(chat).findViewById(R.id.img_chat_item_state).getVisibility());
        } finally {
            synchronized (backend) {
                flowers.addProperty("status", "A");
            }
        }
        last(chat).findViewById(R.id.img_chat_item_state).performClick();
        AppRun.waitFor("the resent gift", () -> "NORMAL".equals(ChatJobsTest.lastMsg(chat).sendState));
        Thread.sleep(500);
        synchronized (backend) {
            assertEquals(1, backend.getStore().filter("messages", "clientId", ChatJobsTest.lastMsg(chat).clientId).size());
        }
    }

    /** Without a chosen gift nothing goes back to the chat. */
    @Test
    public void nothingIsSentWithoutAChosenGift() throws Exception {
        ChatActivity chat = chatWithLisi();
        GiftChooseActivity chooser = openGiftChooser(chat);
        AppRun.click(chooser, R.id.btn_gift_send);
        assertEquals("请选择一个礼物", AppRun.lastToast());
        assertFalse(chooser.isFinishing());
    }

    /**
     * Job: lucky money: the cashier answers unpaid; the user is told, stays on the screen, and nothing is sent. Paid,
     * it goes into the chat (its order, its greeting), and lisi gets it.
     */
    @Test
    public void unpaidLuckyMoneyIsNotSentPaidIsSent() throws Exception {
        ChatActivity chat = chatWithLisi();
        int messages = messageCount();
        AppRun.tapToolbarApp(chat, "红包");
        LuckyMoneySendActivity send = (LuckyMoneySendActivity) AppRun.next(chat);
        assertEquals(View.GONE, send.findViewById(R.id.layout_lm_count).getVisibility());
        AppRun.type(send, R.id.et_lm_amount, "8.88");
        AppRun.click(send, R.id.btn_lm_send);

        assertEquals("支付未完成，红包未发出", AppRun.lastToast());
        assertEquals("支付未完成，红包未发出", text(send, R.id.txt_lm_state));
        assertFalse(send.isFinishing());
        assertEquals("8.88", text(send, R.id.et_lm_amount));
        assertEquals(888, WalletPay.getAmount(1));
        assertFalse(WalletPay.isPaid(1));
        assertEquals(messages, messageCount());

        WalletPay.setAnswerPaid(true);
        AppRun.type(send, R.id.et_lm_greeting, "恭喜发财");
        AppRun.click(send, R.id.btn_lm_send);
        assertTrue(send.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(send);
        Shadows.shadowOf(chat).receiveResult(new Intent(chat, LuckyMoneySendActivity.class), shadow.getResultCode(), shadow.getResultIntent());
        AppRun.waitFor("the sent lucky money", () -> "NORMAL".equals(ChatJobsTest.lastMsg(chat).sendState));
        assertEquals(R.layout.item_chat_luckymoney_right, viewType(chat));
        assertEquals("恭喜发财", ((TextView) last(chat).findViewById(R.id.txt_leave_msg)).getText().toString());
        JsonArray pulled = Peer.logIn("lisi").call("com.dorlaria.msg.svr.syncMessage.biz.ext", "{\"userId\":" + LISI + "}")
                .getAsJsonArray("singleMsg");
        JsonObject money = pulled.get(pulled.size() - 1).getAsJsonObject();
        assertEquals("LUCKYMONEY", money.get("msgType").getAsString());
        assertEquals("2", money.get("sourceId").getAsString());
        assertEquals("恭喜发财", money.get("messageContent").getAsString());
    }

    /**
     * An amount that is not a positive sum in fen is refused before the cashier; a right one in a group reaches the
     * order with its number of packets.
     */
    @Test
    public void badAmountNeverReachesTheCashier() throws Exception {
        ChatActivity chat = chatWithLisi();
        IntentManager.LuckyMoneyManager.intentToLuckyMoneySendActivity(chat, 1, 2, 6666);
        LuckyMoneySendActivity send = (LuckyMoneySendActivity) AppRun.next(chat);
        assertEquals(View.VISIBLE, send.findViewById(R.id.layout_lm_count).getVisibility());
        for (String amount : new String[]{"0", "1.234", "-5", ""}) {
            AppRun.type(send, R.id.et_lm_amount, amount);
            AppRun.click(send, R.id.btn_lm_send);
            assertEquals(amount, "请输入正确的金额", AppRun.lastToast());
        }
        AppRun.type(send, R.id.et_lm_amount, "0.02");
        AppRun.type(send, R.id.et_lm_count, "3");
        AppRun.click(send, R.id.btn_lm_send);
        assertEquals("单个红包金额不可低于0.01元", AppRun.lastToast());
        assertEquals(0, WalletPay.getAmount(1));
        AppRun.type(send, R.id.et_lm_amount, "0.03");
        AppRun.click(send, R.id.btn_lm_send);
        assertEquals(3, WalletPay.getAmount(1));
        assertEquals(3, WalletPay.getCount(1));
    }

    /** A lucky money lisi sent but did not pay shows in its row; opening it says it can't be had. */
    @Test
    public void unpaidReceivedLuckyMoneyCannotBeOpened() throws Exception {
        Activity main = AppRun.logIn(backend);
        Peer lisi = Peer.logIn("lisi");
        long order = WalletPay.createOrder(LISI, 500, 1);
        JsonObject message = new JsonObject();
        message.addProperty("clientId", LISI + "-" + System.nanoTime());
        message.addProperty("toId", ZHANGSAN);
        message.addProperty("moduleType", "SINGLE");
        message.addProperty("msgType", "LUCKYMONEY");
        message.addProperty("sourceId", String.valueOf(order));
        message.addProperty("messageContent", "新年快乐");
        message.addProperty("displayText", "[红包]");
        JsonObject body = new JsonObject();
        body.addProperty("userId", LISI);
        body.add("message", message);
        lisi.call("com.dorlaria.msg.svr.sendMessage.biz.ext", body.toString());
        AppRun.deliverPushes(backend);
        ChatActivity chat = ChatJobsTest.openChatWith(main, "李四");

        AppRun.waitFor("the lucky money row", () -> "LUCKYMONEY".equals(ChatJobsTest.lastMsg(chat).msgType));
        View row = last(chat);
        assertEquals("新年快乐", ((TextView) row.findViewById(R.id.txt_leave_msg)).getText().toString());
        row.findViewById(R.id.relative_lucky_money_container).performClick();
        LuckyMoneyGetActivity get = (LuckyMoneyGetActivity) AppRun.next(chat);
        assertEquals("李四的红包", text(get, R.id.txt_lm_sender));
        AppRun.click(get, R.id.btn_lm_open);
        assertEquals("该红包未支付，无法领取", text(get, R.id.txt_lm_state));
        assertNull(Shadows.shadowOf(get).getNextStartedActivity());
    }

    // ---- steps

    /** zhangsan from the app's start, in his chat with lisi (lisi wrote first, so the conversation is listed). */
    private ChatActivity chatWithLisi() throws Exception {
        Activity main = AppRun.logIn(backend);
        Peer.logIn("lisi").send("SINGLE", ZHANGSAN, "在吗");
        AppRun.deliverPushes(backend);
        return ChatJobsTest.openChatWith(main, "李四");
    }

    /** Taps the chat toolbar's gift app, which opens the chooser. */
    private static GiftChooseActivity openGiftChooser(ChatActivity chat) throws Exception {
        AppRun.tapToolbarApp(chat, "礼物");
        return (GiftChooseActivity) AppRun.next(chat);
    }

    private static void chooseGift(GridView grid, long giftId) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((MpGifts) grid.getAdapter().getItem(i)).giftId == giftId) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, giftId);
                return;
            }
        }
        throw new AssertionError("no gift " + giftId);
    }

    /** The chooser has finished with its result; Android hands it to the chat. */
    private static void returnResult(GiftChooseActivity chooser, ChatActivity chat) {
        assertTrue(chooser.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(chooser);
        Intent started = new Intent(chat, GiftChooseActivity.class);
        Shadows.shadowOf(chat).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
    }

    private int messageCount() {
        synchronized (backend) {
            return backend.getStore().list("messages").size();
        }
    }


    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    private static View last(ChatActivity chat) {
        List<View> rows = ChatJobsTest.rows(chat);
        return rows.get(rows.size() - 1);
    }

    private static int viewType(ChatActivity chat) {
        RecyclerView.Adapter adapter = ((RecyclerView) chat.findViewById(R.id.rv_chat_msg)).getAdapter();
        return adapter.getItemViewType(adapter.getItemCount() - 1);
    }

}
