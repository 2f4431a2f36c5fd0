// Stand-in of the app's backend: messages (send, the sync of what a user has not pulled yet, read receipts) and
// the pushes they cause.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collections: "messages" (each sent message as the app's bean, plus the server's "receivers" and "pulledBy" user
 * ids), "readFlags" ({userId, conversation, maxMsgId}: userId has read the messages of the single chat with
 * conversation up to the stamp maxMsgId), "pushes" (the outbox of the push service: {userId, pushChannelId,
 * payload}, for users who registered a push channel), and the seeded "groups" and "groupMembers".
 * msgId and msgStamp are given out in order over all messages.
 */
public class MsgServices {
    static final int DEFAULT_PAGE_LENGTH = 50;
    /** Fields of a stored message that never leave the server, and those that only the sender's device keeps. */
    static final String[] PRIVATE_MSG_FIELDS = {"receivers", "pulledBy", "rowid", "isRead", "isSilence", "isShowDate"};
    /** Module type → the 406 reply key of its messages and the request key of its max stamp. */
    static final Map<String, String[]> MODULES = new LinkedHashMap<>();

    static {
        MODULES.put("SINGLE", new String[]{"singleMsg", "maxSingleMsgId"});
        MODULES.put("GROUP", new String[]{"groupMsg", "maxGroupMsgId"});
        MODULES.put("PUBLICNO", new String[]{"svrMsg", "maxSvrMsgId"});
        MODULES.put("CIRCLE", new String[]{"circleMsg", "maxCircleMsgId"});
    }

    private final Store store;

    private MsgServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final MsgServices s = new MsgServices(server);
        server.registerForUser("com.dorlaria.msg.svr.sendMessage.biz.ext", s::sendMessage);
        server.registerForUser("com.dorlaria.msg.svr.syncMessage.biz.ext", s::syncMessage);
        server.registerForUser("com.dorlaria.msg.svr.queryReadSingleMsgFlag.biz.ext", s::queryReadSingleMsgFlag);
        server.registerForUser("com.dorlaria.msg.svr.updateReadSingleMsgFlag.biz.ext", s::updateReadSingleMsgFlag);
    }

    /**
     * Body {"userId", "message": the bean}. SINGLE goes to the user toId, GROUP to the other members of the group
     * groupId (else toId), who must be an active group of the sender. Answers msgId, msgStamp and sendDate.
     */
    private JsonObject sendMessage(JsonObject body, Session session) {
        long userId = body.has("userId") ? Store.num(body, "userId") : session.userId;
        JsonObject given = Store.obj(body, "message");
        if (userId != session.userId || given == null) {
            return BackendServer.fail(given == null ? "消息不能为空" : "不能以其他用户的身份发送消息");
        }
        if (given.has("fromId") && Store.num(given, "fromId") != userId) {
            return BackendServer.fail("不能以其他用户的身份发送消息");
        }
        String moduleType = Store.str(given, "moduleType");
        String msgType = Store.str(given, "msgType");
        if (msgType == null || msgType.isEmpty()) {
            return BackendServer.fail("消息类型不能为空");
        }
        JsonArray receivers = new JsonArray();
        JsonObject msg = Store.copyWithout(given, PRIVATE_MSG_FIELDS);
        String giftRefusal = "GIFT".equals(msgType) ? GiftServices.checkGiftMessage(store, msg) : null;
        if (giftRefusal != null) {
            return BackendServer.fail(giftRefusal);
        }
        if ("SINGLE".equals(moduleType)) {
            long toId = Store.num(given, "toId");
            if (store.find("users", "userId", toId) == null) {
                return BackendServer.fail("接收人不存在");
            }
            receivers.add(toId);
        } else if ("GROUP".equals(moduleType)) {
            long groupId = Store.num(given, "groupId") != 0 ? Store.num(given, "groupId") : Store.num(given, "toId");
            JsonObject group = store.find("groups", "groupId", groupId);
            if (group == null || !"A".equals(Store.str(group, "groupStatus")) || !isMember(groupId, userId)) {
                return BackendServer.fail("你不是该群的成员");
            }
            for (JsonObject member : store.filter("groupMembers", "groupId", groupId)) {
                long memberId = Store.num(member, "userId");
                if (memberId != userId) {
                    receivers.add(memberId);
                }
            }
            msg.addProperty("groupId", groupId);
            msg.addProperty("toId", groupId);
        } else {
            return BackendServer.fail("不支持的消息类型: " + moduleType);
        }
        msg.addProperty("fromId", userId);
        msg.addProperty("fromType", "USER");
        deliver(store, msg, receivers);
        JsonObject reply = BackendServer.ok();
        reply.add("msgId", msg.get("msgId"));
        reply.add("msgStamp", msg.get("msgStamp"));
        reply.add("sendDate", msg.get("sendDate"));
        if ("GIFT".equals(msgType)) {
            reply.add("attribute1", msg.get("attribute1"));
            reply.add("tagId", msg.get("tagId"));
        }
        return reply;
    }

    /**
     * Request 406. Body {"userId", "page": {length}, "maxSingleMsgId", "maxGroupMsgId", "maxSvrMsgId",
     * "maxCircleMsgId"}: the oldest page of the messages to the user that the user has not pulled yet and whose
     * stamp is above the max stamp of their type. They count as pulled once answered; hasMore "Y" says that more
     * wait. With them go the senders (userInfo) and the groups of the group messages.
     */
    private JsonObject syncMessage(JsonObject body, Session session) {
        long userId = body.has("userId") ? Store.num(body, "userId") : session.userId;
        if (userId != session.userId) {
            return BackendServer.fail("不能读取其他用户的消息");
        }
        long length = Store.num(Store.obj(body, "page"), "length");
        if (length <= 0) {
            length = DEFAULT_PAGE_LENGTH;
        }
        List<JsonObject> waiting = new ArrayList<>();
        for (JsonObject msg : store.list("messages")) {
            String[] module = MODULES.get(Store.str(msg, "moduleType"));
            if (module != null && contains(msg.getAsJsonArray("receivers"), userId)
                    && !contains(msg.getAsJsonArray("pulledBy"), userId)
                    && Store.num(msg, "msgStamp") > Store.num(body, module[1])) {
                waiting.add(msg);
            }
        }
        waiting.sort(Comparator.comparingLong(m -> Store.num(m, "msgStamp")));
        JsonObject reply = BackendServer.ok();
        Map<String, JsonArray> lists = new LinkedHashMap<>();
        for (String[] module : MODULES.values()) {
            lists.put(module[0], new JsonArray());
        }
        JsonArray userInfo = new JsonArray();
        JsonArray groups = new JsonArray();
        List<Long> senders = new ArrayList<>();
        List<Long> groupIds = new ArrayList<>();
        for (JsonObject msg : waiting.subList(0, (int) Math.min(length, waiting.size()))) {
            msg.getAsJsonArray("pulledBy").add(userId);
            lists.get(MODULES.get(Store.str(msg, "moduleType"))[0]).add(Store.copyWithout(msg, PRIVATE_MSG_FIELDS));
            long fromId = Store.num(msg, "fromId");
            JsonObject sender = store.find("users", "userId", fromId);
            if (sender != null && !senders.contains(fromId)) {
                senders.add(fromId);
                JsonObject info = new JsonObject();
                info.addProperty("userId", fromId);
                info.add("userName", sender.get("userName"));
                info.add("nickName", sender.get("nickName"));
                info.add("avatar", sender.get("avatar"));
                userInfo.add(info);
            }
            long groupId = Store.num(msg, "groupId");
            JsonObject group = "GROUP".equals(Store.str(msg, "moduleType")) ? store.find("groups", "groupId", groupId) : null;
            if (group != null && !groupIds.contains(groupId)) {
                groupIds.add(groupId);
                groups.add(group.deepCopy());
            }
        }
        for (Map.Entry<String, JsonArray> e : lists.entrySet()) {
            reply.add(e.getKey(), e.getValue());
        }
        reply.add("userInfo", userInfo);
        reply.add("groups", groups);
        reply.addProperty("hasMore", waiting.size() > length ? "Y" : "N");
        return reply;
    }

    /**
     * Body {"conversationIds": [user ids], "userId", "clientType", "moduleType": "SINGLE"}: for each of those users
     * who has read the user's messages, the stamp up to which: maxMsgIds [{maxMsgId, conversation}].
     */
    private JsonObject queryReadSingleMsgFlag(JsonObject body, Session session) {
        long userId = body.has("userId") ? Store.num(body, "userId") : session.userId;
        if (userId != session.userId) {
            return BackendServer.fail("不能读取其他用户的消息");
        }
        JsonArray maxMsgIds = new JsonArray();
        JsonArray ids = body.has("conversationIds") && body.get("conversationIds").isJsonArray()
                ? body.getAsJsonArray("conversationIds") : new JsonArray();
        for (JsonElement id : ids) {
            JsonObject flag = readFlag(id.getAsLong(), userId);
            if (flag != null) {
                JsonObject item = new JsonObject();
                item.add("maxMsgId", flag.get("maxMsgId"));
                item.addProperty("conversation", id.getAsLong());
                maxMsgIds.add(item);
            }
        }
        JsonObject reply = BackendServer.ok();
        reply.add("maxMsgIds", maxMsgIds);
        return reply;
    }

    /**
     * Sent by a user's app when it shows a single chat: body {"userId", "conversationId": the other user,
     * "maxMsgId": the stamp of the newest message shown}. The user has read the other's messages up to that stamp
     * (at most up to the newest one the other sent him); the other user gets a receipt push.
     */
    private JsonObject updateReadSingleMsgFlag(JsonObject body, Session session) {
        long userId = body.has("userId") ? Store.num(body, "userId") : session.userId;
        long peerId = Store.num(body, "conversationId");
        if (userId != session.userId) {
            return BackendServer.fail("不能修改其他用户的已读状态");
        }
        long newest = 0;
        for (JsonObject msg : store.filter("messages", "fromId", peerId)) {
            if ("SINGLE".equals(Store.str(msg, "moduleType")) && Store.num(msg, "toId") == userId) {
                newest = Math.max(newest, Store.num(msg, "msgStamp"));
            }
        }
        long read = Math.min(Store.num(body, "maxMsgId"), newest);
        JsonObject flag = readFlag(userId, peerId);
        if (read > 0 && (flag == null || Store.num(flag, "maxMsgId") < read)) {
            if (flag == null) {
                flag = new JsonObject();
                flag.addProperty("userId", userId);
                flag.addProperty("conversation", peerId);
                store.insert("readFlags", null, flag);
            }
            flag.addProperty("maxMsgId", read);
            push(store, peerId, "receipt");
        }
        JsonObject reply = BackendServer.ok();
        reply.addProperty("maxMsgId", flag == null ? 0 : Store.num(flag, "maxMsgId"));
        return reply;
    }

    private JsonObject readFlag(long reader, long conversation) {
        return store.find("readFlags", "userId", reader, "conversation", conversation);
    }

    /**
     * Stores the message for its receivers (a new msgId and msgStamp, sent now), for the 406 sync to hand out, and
     * pushes it to each of them.
     */
    public static void deliver(Store store, JsonObject msg, JsonArray receivers) {
        msg.addProperty("msgId", store.nextId("messages", "msgId"));
        msg.addProperty("msgStamp", store.nextId("messages", "msgStamp"));
        msg.addProperty("sendDate", Store.now());
        msg.addProperty("sendState", "NORMAL");
        msg.add("receivers", receivers);
        msg.add("pulledBy", new JsonArray());
        store.insert("messages", null, msg);
        for (JsonElement receiver : receivers) {
            push(store, receiver.getAsLong(), "message");
        }
    }

    /** Puts a push {"actionId":"MSG","actionCategory":category} for the user's push channel in the outbox. */
    static void push(Store store, long userId, String category) {
        JsonObject user = store.find("users", "userId", userId);
        String channel = Store.str(user, "pushChannelId");
        if (channel == null || channel.isEmpty()) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("actionId", "MSG");
        payload.addProperty("actionCategory", category);
        JsonObject row = new JsonObject();
        row.addProperty("userId", userId);
        row.addProperty("pushChannelId", channel);
        row.addProperty("payload", payload.toString());
        store.list("pushes").add(row);
    }

    private boolean isMember(long groupId, long userId) {
        return store.find("groupMembers", "groupId", groupId, "userId", userId) != null;
    }

    private static boolean contains(JsonArray ids, long id) {
        if (ids == null) {
            return false;
        }
        for (JsonElement e : ids) {
            if (e.getAsLong() == id) {
                return true;
            }
        }
        return false;
    }
}
