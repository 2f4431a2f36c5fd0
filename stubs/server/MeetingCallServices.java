// Stand-in of the app's backend: meeting calls. The meeting service messages (invitation, reply, removal) and the
// pushes they cause; the owner's invite, remove and urge during the meeting; members leaving; presence records.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A meeting service message (moduleType PUBLICNO, handed out by MsgServices' sync as svrMsg, with a push to its
 * receiver) carries the meeting as its content (the keys the app's MessageHandlerUtil.turnToMessageContent reads:
 * conference number and password, subject, address, times, owner, info = the text, members = their user ids),
 * sourceId the meetingId: MEETINGCALL (an invitation, also sent again to urge a member), MEETINGRESPOND (a member's
 * answer to the owner: response ACCEPT / REJECT / BUSY, responseUserId) and MEETINGCMD (sourceCode DELECTMEMBER: the
 * member was removed). Collection "meetingPresents": {meetingId, userId, joinDate, exitDate}, a member's time in a
 * meeting as his app reports it (661), exitDate also stamped by 681.
 */
public class MeetingCallServices {
    private static final String SVR = "com.dorlaria.meeting.svr.";

    private final Store store;

    private MeetingCallServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final MeetingCallServices s = new MeetingCallServices(server);
        server.registerForUser(SVR + "updateMeetingEntity.biz.ext", s::leaveMeeting);
        server.registerForUser(SVR + "updateAllMeeting.biz.ext", s::savePresents);
        server.registerForUser(SVR + "addMemberComplete.biz.ext", s::addMembers);
        server.registerForUser(SVR + "deleteMemberComplete.biz.ext", s::removeMembers);
        server.registerForUser(SVR + "urgeMemberComplete.biz.ext", s::urgeMembers);
    }

    // ---- the messages

    /** The content of a meeting message: the meeting as the app reads it, the text, its members' user ids. */
    static JsonObject content(Store store, JsonObject meetingView, String info) {
        JsonObject content = meetingView.deepCopy();
        long meetingId = Store.num(meetingView, "meetingId");
        StringBuilder members = new StringBuilder();
        for (JsonObject m : store.filter("meetingMembers", "meetingId", meetingId)) {
            members.append(members.length() == 0 ? "" : ",").append(Store.num(m, "memberSourceId"));
        }
        JsonObject owner = store.find("users", "userId", Store.num(meetingView, "meetingOwner"));
        content.addProperty("members", members.toString());
        content.addProperty("info", info);
        content.addProperty("creationType", "USER");
        content.addProperty("ownerAvatar", owner == null || Store.str(owner, "avatar") == null ? "" : Store.str(owner, "avatar"));
        for (String key : new String[]{"meetingAddress", "meetingTags", "sourceMeetingPwd", "memo"}) {
            if (Store.str(content, key) == null) {
                content.addProperty(key, "");
            }
        }
        return content;
    }

    /** Stores a meeting service message from fromId to toId and pushes it to toId. */
    static void send(Store store, JsonObject content, String msgType, String sourceCode, String text, long fromId, long toId) {
        JsonArray receivers = new JsonArray();
        receivers.add(toId);
        JsonObject msg = new JsonObject();
        msg.addProperty("clientId", "meeting-" + Store.num(content, "meetingId") + "-" + store.nextId("messages", "msgId"));
        msg.addProperty("fromId", fromId);
        msg.addProperty("fromType", "SERVICE");
        msg.addProperty("toId", toId);
        msg.addProperty("moduleType", "PUBLICNO");
        msg.addProperty("msgType", msgType);
        msg.addProperty("sourceCode", sourceCode);
        msg.addProperty("sourceId", String.valueOf(Store.num(content, "meetingId")));
        msg.addProperty("displayText", text);
        msg.addProperty("messageContent", content.toString());
        MsgServices.deliver(store, msg, receivers);
    }

    /** A member's answer to the owner's invitation (ACCEPT, REJECT or BUSY), sent to the owner. */
    static void respond(Store store, JsonObject meetingView, long userId, String response) {
        long owner = Store.num(meetingView, "meetingOwner");
        if (owner == userId) {
            return;
        }
        String name = Store.str(store.find("users", "userId", userId), "userName");
        String text = name + ("ACCEPT".equals(response) ? "接受了会议邀请：" : "BUSY".equals(response) ? "正忙，未能参加会议："
                : "拒绝参加会议：") + Store.str(meetingView, "meetingSubject");
        JsonObject content = content(store, meetingView, text);
        content.addProperty("response", response);
        content.addProperty("responseUserId", userId);
        send(store, content, "MEETINGRESPOND", response, text, userId, owner);
    }


    // ---- rules on the held state

    private JsonObject member(long meetingId, long userId) {
        return store.find("meetingMembers", "meetingId", meetingId, "memberSourceId", userId);
    }

    /** The meeting as the app reads it (its status by the clock). */
    private JsonObject view(JsonObject meeting) {
        JsonObject copy = meeting.deepCopy();
        copy.addProperty("meetingStatus", MeetingListServices.status(meeting, System.currentTimeMillis()));
        return copy;
    }

    /** The user ids of body's members: [{memberSourceId}]. */
    private static List<Long> memberIds(JsonObject body) {
        List<Long> ids = new ArrayList<>();
        JsonElement members = body.get("members");
        if (members != null && members.isJsonArray()) {
            for (JsonElement e : members.getAsJsonArray()) {
                long id = Store.num(e.getAsJsonObject(), "memberSourceId");
                if (id != 0 && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The meeting of body's meetingId if the caller owns it and it is on; else the reply that refuses. */
    private JsonObject ownMeetingOn(JsonObject body, Session session) {
        JsonObject meeting = store.find("meetings", "meetingId", Store.num(body, "meetingId"));
        if (meeting == null || Store.num(meeting, "meetingOwner") != session.userId) {
            return BackendServer.fail("只有会议发起人可以管理参会人");
        }
        if (!"MEETING".equals(MeetingListServices.status(meeting, System.currentTimeMillis()))) {
            return BackendServer.fail("会议不在进行中");
        }
        return meeting;
    }

    // ---- services

    /** 681. Body {meetingId, userId}: the caller left the meeting (offline; his exit stamped). */
    private JsonObject leaveMeeting(JsonObject body, Session session) {
        long meetingId = Store.num(body, "meetingId");
        JsonObject m = member(meetingId, session.userId);
        if (m == null) {
            return BackendServer.fail("会议不存在或你不是参会人");
        }
        m.addProperty("OL", "N");
        JsonObject present = present(meetingId, session.userId);
        present.addProperty("exitDate", Store.now());
        return BackendServer.ok();
    }

    private JsonObject present(long meetingId, long userId) {
        JsonObject p = store.find("meetingPresents", "meetingId", meetingId, "userId", userId);
        if (p != null) {
            return p;
        }
        p = new JsonObject();
        p.addProperty("meetingId", meetingId);
        p.addProperty("userId", userId);
        return store.insert("meetingPresents", null, p);
    }

    /**
     * 661. Body {present: [{presentId, userId, meetingId, joinDate, exitDate}]}: the caller's own records of the
     * meetings he is a member of are kept (join and exit as given); others' records are refused.
     */
    private JsonObject savePresents(JsonObject body, Session session) {
        JsonElement list = body.get("present");
        if (list == null || !list.isJsonArray()) {
            return BackendServer.fail("没有参会记录");
        }
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject given = e.getAsJsonObject();
            if (Store.num(given, "userId") != session.userId) {
                return BackendServer.fail("不能上传其他用户的参会记录");
            }
        }
        int kept = 0;
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject given = e.getAsJsonObject();
            long meetingId = Store.num(given, "meetingId");
            if (member(meetingId, session.userId) == null) {
                continue;
            }
            JsonObject present = present(meetingId, session.userId);
            for (String key : new String[]{"joinDate", "exitDate"}) {
                if (Store.str(given, key) != null) {
                    present.addProperty(key, Store.str(given, key));
                }
            }
            kept++;
        }
        JsonObject reply = BackendServer.ok();
        reply.addProperty("count", kept);
        return reply;
    }

    /** 765. Body {meetingId, userId, members: [{memberSourceId}], users}: the owner invites more people. */
    private JsonObject addMembers(JsonObject body, Session session) {
        JsonObject meeting = ownMeetingOn(body, session);
        if (meeting.has("errCode")) {
            return meeting;
        }
        long meetingId = Store.num(meeting, "meetingId");
        List<Long> added = new ArrayList<>();
        for (long userId : memberIds(body)) {
            JsonObject user = store.find("users", "userId", userId);
            if (user == null || member(meetingId, userId) != null) {
                continue;
            }
            JsonObject m = new JsonObject();
            m.addProperty("meetingId", meetingId);
            m.addProperty("memberSourceId", userId);
            m.addProperty("memberType", "USER");
            m.addProperty("memberName", Store.str(user, "userName"));
            m.addProperty("memberAvatar", Store.str(user, "avatar"));
            m.addProperty("acceptStatus", "NOTIFY");
            m.addProperty("OL", "N");
            m.addProperty("createdBy", session.userId);
            m.addProperty("creationDate", Store.now());
            store.insert("meetingMembers", "memberId", m);
            added.add(userId);
        }
        if (added.isEmpty()) {
            return BackendServer.fail("所选人员已在会议中");
        }
        String text = Store.str(store.find("users", "userId", session.userId), "userName") + "邀请你参加会议："
                + Store.str(meeting, "meetingSubject");
        for (long userId : added) {
            send(store, content(store, view(meeting), text), "MEETINGCALL", null, text, session.userId, userId);
        }
        return BackendServer.ok();
    }

    /** 766. Body {meetingId, userId, members: [{memberSourceId}]}: the owner removes members (not himself). */
    private JsonObject removeMembers(JsonObject body, Session session) {
        JsonObject meeting = ownMeetingOn(body, session);
        if (meeting.has("errCode")) {
            return meeting;
        }
        long meetingId = Store.num(meeting, "meetingId");
        List<Long> ids = memberIds(body);
        if (ids.isEmpty() || ids.contains(session.userId)) {
            return BackendServer.fail("不能移除会议发起人");
        }
        for (long userId : ids) {
            JsonObject m = member(meetingId, userId);
            if (m == null) {
                return BackendServer.fail("该成员不在会议中");
            }
        }
        String text = "你已被移出会议：" + Store.str(meeting, "meetingSubject");
        for (long userId : ids) {
            store.list("meetingMembers").remove(member(meetingId, userId));
            send(store, content(store, view(meeting), text), "MEETINGCMD", "DELECTMEMBER", text, session.userId, userId);
        }
        return BackendServer.ok();
    }

    /**
     * 767. Body {meetingId, userId, members: [{memberSourceId}]}: the owner calls members who are not in the meeting
     * (online) again: each gets the invitation anew.
     */
    private JsonObject urgeMembers(JsonObject body, Session session) {
        JsonObject meeting = ownMeetingOn(body, session);
        if (meeting.has("errCode")) {
            return meeting;
        }
        long meetingId = Store.num(meeting, "meetingId");
        List<Long> ids = memberIds(body);
        List<Long> urged = new ArrayList<>();
        for (long userId : ids) {
            JsonObject m = member(meetingId, userId);
            if (m != null && userId != session.userId && !"Y".equals(Store.str(m, "OL"))) {
                urged.add(userId);
            }
        }
        if (urged.isEmpty()) {
            return BackendServer.fail("所选成员已在会议中");
        }
        String text = Store.str(store.find("users", "userId", session.userId), "userName") + "催你参加会议："
                + Store.str(meeting, "meetingSubject");
        for (long userId : urged) {
            send(store, content(store, view(meeting), text), "MEETINGCALL", "URGE", text, session.userId, userId);
        }
        return BackendServer.ok();
    }
}
