// Stand-in of the app's backend: what the chat screen asks besides sending (withdrawing a sent message).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Works on MsgServices' collection "messages" (see there) and its push outbox "pushes".
 */
public class ChatServices {
    /** How long after its sending a message can be withdrawn. */
    static final long WITHDRAW_MILLIS = 3 * 60 * 1000;

    private final Store store;

    private ChatServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final ChatServices s = new ChatServices(server);
        server.registerForUser("com.dorlaria.msg.svr.withdrawMessage.biz.ext", s::withdrawMessage);
    }

    /**
     * Body {"userId", "msgId"}: the sender withdraws his message within 3 minutes of its sending. It becomes a
     * WITHDRAWAL notice ("&lt;sender&gt; 撤回了一条消息", same clientId) with a new stamp, which its receivers pull
     * again (406) in place of the message; they get a push. Answers the new msgStamp.
     */
    private JsonObject withdrawMessage(JsonObject body, Session session) throws ParseException {
        long userId = body.has("userId") ? Store.num(body, "userId") : session.userId;
        if (userId != session.userId) {
            return BackendServer.fail("不能撤回其他用户的消息");
        }
        JsonObject msg = store.find("messages", "msgId", Store.num(body, "msgId"));
        if (msg == null || Store.num(msg, "fromId") != userId) {
            return BackendServer.fail("消息不存在");
        }
        if ("WITHDRAWAL".equals(Store.str(msg, "msgType"))) {
            return BackendServer.fail("消息已撤回");
        }
        long sent = new SimpleDateFormat(Store.DATE_FORMAT, Locale.US).parse(Store.str(msg, "sendDate")).getTime();
        if (System.currentTimeMillis() - sent >= WITHDRAW_MILLIS) {
            return BackendServer.fail("发送时间超过3分钟的消息不能撤回");
        }
        JsonObject sender = store.find("users", "userId", userId);
        String notice = Store.str(sender, "userName") + "撤回了一条消息";
        msg.addProperty("msgType", "WITHDRAWAL");
        msg.addProperty("messageContent", notice);
        msg.addProperty("displayText", notice);
        msg.remove("attribute1");
        msg.addProperty("msgStamp", store.nextId("messages", "msgStamp"));
        msg.add("pulledBy", new JsonArray());
        for (JsonElement receiver : msg.getAsJsonArray("receivers")) {
            MsgServices.push(store, receiver.getAsLong(), "message");
        }
        JsonObject reply = BackendServer.ok();
        reply.add("msgStamp", msg.get("msgStamp"));
        return reply;
    }

}
