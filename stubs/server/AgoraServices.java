// Stand-in of the app's backend: the services of audio and video calls (the server's clock, channel keys, group
// call invitations).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * getJVMDate answers the server's clock (sysdate, "yyyy-MM-dd HH:mm:ss"), by which an app judges the age of a call
 * invitation. getChannelKey signs (appId, channelName, uid) with the app certificate: the token an engine joins
 * with. broadcastPublicNo1Msg sends a group call invitation as a service message (moduleType PUBLICNO, msgType
 * APC_PHONE_CALL) to the named members of the group: attribute1 the channel, attribute2 the group's avatar,
 * attribute3 the call's name, attribute5 the group id, sourceCode the call type; stored in "messages" like the other
 * messages (MsgServices' sync hands it out as svrMsg), with a push to each member.
 */
public class AgoraServices {
    private final Store store;

    private AgoraServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final AgoraServices s = new AgoraServices(server);
        server.register("com.dorlaria.agora.svr.getJVMDate.biz.ext", s::getJVMDate);
        server.registerForUser("com.dorlaria.agora.svr.getChannelKey.biz.ext", s::getChannelKey);
        server.registerForUser("com.dorlaria.appmgr.publicnosvr.broadcastPublicNo1Msg.biz.ext", s::broadcastPublicNo1Msg);
    }

    private JsonObject getJVMDate(JsonObject body, Session session) {
        JsonObject reply = BackendServer.ok();
        reply.addProperty("sysdate", Store.now());
        return reply;
    }

    /** Body {uid, channelName, certificate, appId}. */
    private JsonObject getChannelKey(JsonObject body, Session session) throws Exception {
        String channel = Store.str(body, "channelName");
        String certificate = Store.str(body, "certificate");
        String appId = Store.str(body, "appId");
        if (channel == null || channel.isEmpty()) {
            return BackendServer.fail("频道名不能为空");
        }
        if (certificate == null || certificate.isEmpty() || appId == null || appId.isEmpty()) {
            return BackendServer.fail("缺少应用证书");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(certificate.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] sign = mac.doFinal((appId + channel + Store.num(body, "uid")).getBytes(StandardCharsets.UTF_8));
        JsonObject reply = BackendServer.ok();
        reply.addProperty("token", "006" + appId + Base64.getEncoder().encodeToString(sign));
        return reply;
    }

    /**
     * Body {userId, ownner, channel, avatar, menbers: a JSON array text of user ids, displayText, sourceCode,
     * messageContent, name, attribute5: the group id}. The caller and each member must be in the group.
     */
    private JsonObject broadcastPublicNo1Msg(JsonObject body, Session session) {
        long groupId = Store.num(body, "attribute5");
        String channel = Store.str(body, "channel");
        if (channel == null || channel.isEmpty()) {
            return BackendServer.fail("频道名不能为空");
        }
        if (!isMember(groupId, session.userId)) {
            return BackendServer.fail("你不是该群的成员");
        }
        JsonArray receivers = new JsonArray();
        String members = Store.str(body, "menbers");
        for (JsonElement id : JsonParser.parseString(members == null || members.isEmpty() ? "[]" : members).getAsJsonArray()) {
            if (!isMember(groupId, id.getAsLong())) {
                return BackendServer.fail("被邀请人不是该群的成员");
            }
            if (id.getAsLong() != session.userId) {
                receivers.add(id.getAsLong());
            }
        }
        if (receivers.size() == 0) {
            return BackendServer.fail("请选择通话成员");
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("clientId", "call-" + System.nanoTime());
        msg.addProperty("fromId", session.userId);
        msg.addProperty("fromType", "USER");
        msg.addProperty("toId", groupId);
        msg.addProperty("moduleType", "PUBLICNO");
        msg.addProperty("msgType", "APC_PHONE_CALL");
        msg.addProperty("messageContent", Store.str(body, "messageContent"));
        msg.addProperty("displayText", Store.str(body, "displayText"));
        msg.addProperty("sourceCode", Store.str(body, "sourceCode"));
        msg.addProperty("attribute1", channel);
        msg.addProperty("attribute2", Store.str(body, "avatar"));
        msg.addProperty("attribute3", Store.str(body, "name"));
        msg.addProperty("attribute5", String.valueOf(groupId));
        MsgServices.deliver(store, msg, receivers);
        return BackendServer.ok();
    }

    private boolean isMember(long groupId, long userId) {
        return store.find("groupMembers", "groupId", groupId, "userId", userId) != null;
    }

}
