// Stand-in of the app's backend: meetings booked, listed, joined, edited, cancelled, their members and files.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Collections: "meetings" (see MeetingServices; here also sourceMeetingId/sourceMeetingPwd, the conference's number
 * and password, meetingRemark REALTIME/APPOINTMENT, memo, createdBy, creationDate), "meetingMembers" (memberId,
 * meetingId, memberSourceId = the user, memberType USER, acceptStatus NOTIFY/ACCEPT/REJECT/BUSY/ASK4LEAVE,
 * leaveReason, OL "Y" once joined) and "meetingFiles" (fileId, meetingId, fileName, fileSize, webPath, clientId).
 * A meeting's status follows the clock: PENDING before beginDate, MEETING until endDate, COMPLETE after; CANCEL once
 * its owner cancels it. Only the owner edits, cancels or deletes files; a member (not the owner) asks for leave.
 */
public class MeetingListServices {
    private static final String SVR = "com.dorlaria.meeting.svr.";
    private static final long MINUTE = 60_000L;

    private final Store store;

    private MeetingListServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final MeetingListServices s = new MeetingListServices(server);
        server.registerForUser(SVR + "sendMeeting.biz.ext", s::sendMeeting);
        server.registerForUser(SVR + "queryMeetingList.biz.ext", s::queryMeetingList);
        server.registerForUser(SVR + "queryMeetingListComplete.biz.ext", s::queryMeetingComplete);
        server.registerForUser(SVR + "queryMeetingStatus.biz.ext", s::queryMeetingStatus);
        server.registerForUser(SVR + "accessMeeting.biz.ext", s::accessMeeting);
        server.registerForUser(SVR + "rejectAccessMeeting.biz.ext", s::rejectAccessMeeting);
        server.registerForUser(SVR + "cancelMeeting.biz.ext", s::cancelMeeting);
        server.registerForUser(SVR + "updateMeetingInfo.biz.ext", s::updateMeetingInfo);
        server.registerForUser(SVR + "updateMeetingMember.biz.ext", s::updateMeetingMember);
        server.registerForUser(SVR + "rejectMeetingAppointment.biz.ext", s::askForLeave);
        server.registerForUser(SVR + "updateMeetingTime.biz.ext", s::updateMeetingTime);
        server.registerForUser(SVR + "saveMeetingFile.biz.ext", s::saveMeetingFile);
        server.registerForUser(SVR + "queryMeetingFile.biz.ext", s::queryMeetingFile);
        server.registerForUser(SVR + "deleteMeetingFile.biz.ext", s::deleteMeetingFile);
        server.registerForUser(SVR + "queryGroupMembers.biz.ext", s::queryGroupMembers);
    }

    // ---- rules on the held state

    /** PENDING, MEETING or COMPLETE by the clock; CANCEL as stored. */
    static String status(JsonObject meeting, long now) {
        if (MeetingServices.CANCEL.equals(Store.str(meeting, "meetingStatus"))) {
            return MeetingServices.CANCEL;
        }
        if (now < Store.num(meeting, "beginDate")) {
            return "PENDING";
        }
        return now < Store.num(meeting, "endDate") ? "MEETING" : "COMPLETE";
    }

    /** The minutes the user has left: granted less the durations of his meetings not cancelled (-1: no limit). */
    private long minutesLeft(long userId) {
        JsonObject quota = store.find("meetingQuotas", "userId", userId);
        if (Store.bool(quota, "infinite")) {
            return -1;
        }
        long used = 0;
        for (JsonObject meeting : store.filter("meetings", "meetingOwner", userId)) {
            if (!MeetingServices.CANCEL.equals(Store.str(meeting, "meetingStatus"))) {
                used += Store.num(meeting, "duration");
            }
        }
        return Math.max(0, Store.num(quota, "freeMins") + Store.num(quota, "extraMins") - used);
    }

    /** Another meeting not cancelled that holds the room in [begin, end), or null. */
    private JsonObject roomTaken(long roomId, long begin, long end, long exceptMeetingId) {
        if (roomId <= 0) {
            return null;
        }
        for (JsonObject other : store.filter("meetings", "roomId", roomId)) {
            if (Store.num(other, "meetingId") != exceptMeetingId
                    && !MeetingServices.CANCEL.equals(Store.str(other, "meetingStatus"))
                    && Store.num(other, "beginDate") < end && begin < Store.num(other, "endDate")) {
                return other;
            }
        }
        return null;
    }

    private JsonObject member(long meetingId, long userId) {
        return store.find("meetingMembers", "meetingId", meetingId, "memberSourceId", userId);
    }

    private JsonObject addMember(long meetingId, long userId, long createdBy, String acceptStatus) {
        JsonObject existing = member(meetingId, userId);
        if (existing != null) {
            return existing;
        }
        JsonObject user = store.find("users", "userId", userId);
        JsonObject m = new JsonObject();
        m.addProperty("meetingId", meetingId);
        m.addProperty("memberSourceId", userId);
        m.addProperty("memberType", "USER");
        m.addProperty("memberName", Store.str(user, "userName"));
        m.addProperty("memberAvatar", Store.str(user, "avatar"));
        m.addProperty("acceptStatus", acceptStatus);
        m.addProperty("OL", "N");
        m.addProperty("createdBy", createdBy);
        m.addProperty("creationDate", Store.now());
        return store.insert("meetingMembers", "memberId", m);
    }

    /** The meeting as the app reads it: its status by the clock. */
    private JsonObject view(JsonObject meeting) {
        JsonObject copy = meeting.deepCopy();
        copy.addProperty("meetingStatus", status(meeting, System.currentTimeMillis()));
        if (!copy.has("creationDate")) {
            copy.addProperty("creationDate", Store.formatDate(new Date(Store.num(meeting, "beginDate"))));
        }
        copy.addProperty("meetingCount", store.filter("meetingMembers", "meetingId", Store.num(meeting, "meetingId")).size());
        if (!copy.has("createdBy")) {
            copy.addProperty("createdBy", Store.num(meeting, "meetingOwner"));
        }
        return copy;
    }

    /** The meeting of body's meetingId that the caller owns or is a member of, or null. */
    private JsonObject visibleMeeting(JsonObject body, Session session) {
        JsonObject meeting = store.find("meetings", "meetingId", Store.num(body, "meetingId"));
        if (meeting == null) {
            return null;
        }
        long meetingId = Store.num(meeting, "meetingId");
        if (Store.num(meeting, "meetingOwner") != session.userId && member(meetingId, session.userId) == null) {
            return null;
        }
        return meeting;
    }

    /** A meeting service message to each member but the sender (msgType MEETINGCALL / MEETINGCMD, sourceId). */
    private void notifyMembers(JsonObject meeting, String msgType, String text, long fromId) {
        long meetingId = Store.num(meeting, "meetingId");
        for (JsonObject m : store.filter("meetingMembers", "meetingId", meetingId)) {
            long to = Store.num(m, "memberSourceId");
            if (to == fromId) {
                continue;
            }
            MeetingCallServices.send(store, MeetingCallServices.content(store, view(meeting), text), msgType, null, text,
                    fromId, to);
        }
    }

    // ---- services

    /**
     * 581. Body {meeting: subject, beginDate (-1: now), duration (min), roomId, meetingAddress, meetingRemark
     * (REALTIME/APPOINTMENT), memo; members: [{memberSourceId}], userId, orgId}. Checks the subject, a start not
     * in the past, the owner's minutes and the room's bookings; stores the meeting (the caller owns it, with a
     * conference number) and its members (the caller too), and sends the members the invitation. Reply {meeting,
     * members: the invited}.
     */
    private JsonObject sendMeeting(JsonObject body, Session session) {
        JsonObject asked = Store.obj(body, "meeting");
        JsonElement members = body.get("members");
        String subject = Store.str(asked, "meetingSubject");
        if (subject == null || subject.trim().isEmpty()) {
            return BackendServer.fail("请输入会议主题");
        }
        if (members == null || !members.isJsonArray() || members.getAsJsonArray().size() == 0) {
            return BackendServer.fail("请添加参会人");
        }
        long now = System.currentTimeMillis();
        long duration = Store.num(asked, "duration");
        if (duration <= 0) {
            return BackendServer.fail("会议时长不正确");
        }
        boolean appointment = "APPOINTMENT".equals(Store.str(asked, "meetingRemark"));
        long begin = appointment ? Store.num(asked, "beginDate") : now;
        if (appointment && begin < now - MINUTE) {
            return BackendServer.fail("会议开始时间不能早于当前时间");
        }
        long left = minutesLeft(session.userId);
        if (left >= 0 && left < duration) {
            return BackendServer.fail("会议剩余时长不足");
        }
        long end = begin + duration * MINUTE;
        long roomId = Store.num(asked, "roomId");
        if (roomTaken(roomId, begin, end, -1) != null) {
            return BackendServer.fail("该会议室在此时间段已被预订");
        }
        JsonObject user = store.find("users", "userId", session.userId);
        JsonObject meeting = new JsonObject();
        meeting.addProperty("meetingSubject", subject.trim());
        meeting.addProperty("meetingOwner", session.userId);
        meeting.addProperty("ownerName", Store.str(user, "userName"));
        meeting.addProperty("createdBy", session.userId);
        meeting.addProperty("creationDate", Store.formatDate(new Date(now)));
        meeting.addProperty("beginDate", begin);
        meeting.addProperty("endDate", end);
        meeting.addProperty("duration", duration);
        if (roomId > 0) {
            meeting.addProperty("roomId", roomId);
            meeting.addProperty("meetingAddress", Store.str(asked, "meetingAddress"));
        }
        meeting.addProperty("meetingRemark", appointment ? "APPOINTMENT" : "REALTIME");
        meeting.addProperty("memo", Store.str(asked, "memo"));
        meeting.addProperty("meetingStatus", appointment ? "PENDING" : "MEETING");
        store.insert("meetings", "meetingId", meeting);
        long meetingId = Store.num(meeting, "meetingId");
        meeting.addProperty("sourceMeetingId", String.valueOf(910000 + meetingId));
        meeting.addProperty("sourceMeetingPwd", String.format("%04d", (meetingId * 7919) % 10000));
        addMember(meetingId, session.userId, session.userId, "ACCEPT");
        for (JsonElement e : members.getAsJsonArray()) {
            long userId = Store.num(e.getAsJsonObject(), "memberSourceId");
            if (store.find("users", "userId", userId) != null) {
                addMember(meetingId, userId, session.userId, "NOTIFY");
            }
        }
        notifyMembers(meeting, "MEETINGCALL", Store.str(user, "userName") + "邀请你参加会议：" + subject.trim(),
                session.userId);
        JsonObject reply = BackendServer.ok();
        reply.add("meeting", view(meeting));
        // the members invited (the owner is not one of them): a single call shows the first as the one rung
        List<JsonObject> invited = store.filter("meetingMembers", "meetingId", meetingId);
        invited.removeIf(m -> Store.num(m, "memberSourceId") == session.userId);
        reply.add("members", Store.array(invited));
        return reply;
    }

    /**
     * 583. Body {status, userId, page {begin (1-based), length}}. Reply {status, page (with currentPage,
     * totalPage), meetings: the caller's meetings (owned or invited) in that status, by start (the newest first,
     * but upcoming ones soonest first)}.
     */
    private JsonObject queryMeetingList(JsonObject body, Session session) {
        String status = Store.str(body, "status");
        long now = System.currentTimeMillis();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject meeting : store.list("meetings")) {
            long id = Store.num(meeting, "meetingId");
            boolean visible = Store.num(meeting, "meetingOwner") == session.userId || member(id, session.userId) != null;
            if (visible && status(meeting, now).equals(status)) {
                mine.add(view(meeting));
            }
        }
        final boolean soonestFirst = "PENDING".equals(status);
        mine.sort((a, b) -> soonestFirst ? Long.compare(Store.num(a, "beginDate"), Store.num(b, "beginDate"))
                : Long.compare(Store.num(b, "beginDate"), Store.num(a, "beginDate")));
        JsonObject page = Store.obj(body, "page");
        int length = page == null || Store.num(page, "length") <= 0 ? 10 : (int) Store.num(page, "length");
        int begin = page == null ? 1 : (int) Math.max(1, Store.num(page, "begin"));
        JsonArray rows = new JsonArray();
        for (int i = begin - 1; i < Math.min(mine.size(), begin - 1 + length); i++) {
            rows.add(mine.get(i));
        }
        JsonObject outPage = page == null ? new JsonObject() : page.deepCopy();
        outPage.addProperty("begin", begin);
        outPage.addProperty("length", length);
        outPage.addProperty("currentPage", (begin - 1) / length + 1);
        outPage.addProperty("totalPage", Math.max(1, (mine.size() + length - 1) / length));
        JsonObject reply = BackendServer.ok();
        reply.addProperty("status", status);
        reply.add("page", outPage);
        reply.add("meetings", rows);
        return reply;
    }

    /** 601. Body {meetingId, userId}. Reply {meeting, members, roomInfo (its room), meetingStatus}. */
    private JsonObject queryMeetingComplete(JsonObject body, Session session) {
        JsonObject meeting = visibleMeeting(body, session);
        if (meeting == null) {
            return BackendServer.fail("会议不存在或你不是参会人");
        }
        JsonObject reply = BackendServer.ok();
        JsonObject view = view(meeting);
        reply.add("meeting", view);
        reply.add("members", Store.array(store.filter("meetingMembers", "meetingId", Store.num(meeting, "meetingId"))));
        JsonObject room = store.find("meetingRooms", "roomId", Store.num(meeting, "roomId"));
        if (room != null) {
            reply.add("roomInfo", Store.copyWithout(room, "orgId"));
        }
        reply.addProperty("meetingStatus", Store.str(view, "meetingStatus"));
        return reply;
    }

    /** 621. Body {meetingId}. Reply {meetingStatus, needToCall: "Y" while it is on}. */
    private JsonObject queryMeetingStatus(JsonObject body, Session session) {
        JsonObject meeting = visibleMeeting(body, session);
        if (meeting == null) {
            return BackendServer.fail("会议不存在或你不是参会人");
        }
        String status = status(meeting, System.currentTimeMillis());
        JsonObject reply = BackendServer.ok();
        reply.addProperty("meetingStatus", status);
        reply.addProperty("needToCall", "MEETING".equals(status) ? "Y" : "N");
        return reply;
    }

    /** 582. Body {meetingId, userId}: the caller joins; only while the meeting is on. */
    private JsonObject accessMeeting(JsonObject body, Session session) {
        JsonObject meeting = visibleMeeting(body, session);
        if (meeting == null) {
            return BackendServer.fail("会议不存在或你不是参会人");
        }
        String status = status(meeting, System.currentTimeMillis());
        if (!"MEETING".equals(status)) {
            return BackendServer.fail("PENDING".equals(status) ? "会议尚未开始" : "会议已结束");
        }
        JsonObject invited = member(Store.num(meeting, "meetingId"), session.userId);
        boolean answers = invited != null && !"ACCEPT".equals(Store.str(invited, "acceptStatus"));
        JsonObject m = addMember(Store.num(meeting, "meetingId"), session.userId, session.userId, "ACCEPT");
        m.addProperty("acceptStatus", "ACCEPT");
        m.addProperty("OL", "Y");
        if (answers) {
            MeetingCallServices.respond(store, view(meeting), session.userId, "ACCEPT");
        }
        return BackendServer.ok();
    }

    /** 622. Body {meetingId, userId, isBusy Y/N}: the caller declines the call (BUSY when in another one). */
    private JsonObject rejectAccessMeeting(JsonObject body, Session session) {
        JsonObject meeting = visibleMeeting(body, session);
        JsonObject m = meeting == null ? null : member(Store.num(meeting, "meetingId"), session.userId);
        if (m == null) {
            return BackendServer.fail("会议不存在或你不是参会人");
        }
        m.addProperty("acceptStatus", "Y".equals(Store.str(body, "isBusy")) ? "BUSY" : "REJECT");
        MeetingCallServices.respond(store, view(meeting), session.userId, Store.str(m, "acceptStatus"));
        return BackendServer.ok();
    }

    /** 761. Body {meetingId, userId}: the owner cancels a meeting that has not ended. */
    private JsonObject cancelMeeting(JsonObject body, Session session) {
        JsonObject meeting = ownMeeting(body, session);
        if (meeting == null) {
            return BackendServer.fail("只有会议发起人可以取消会议");
        }
        String status = status(meeting, System.currentTimeMillis());
        if (!"PENDING".equals(status) && !"MEETING".equals(status)) {
            return BackendServer.fail("会议已结束或已取消");
        }
        meeting.addProperty("meetingStatus", MeetingServices.CANCEL);
        notifyMembers(meeting, "MEETINGCMD", "会议已取消：" + Store.str(meeting, "meetingSubject"), session.userId);
        return BackendServer.ok("会议已取消");
    }

    private JsonObject ownMeeting(JsonObject body, Session session) {
        long id = body.has("meeting") ? Store.num(Store.obj(body, "meeting"), "meetingId") : Store.num(body, "meetingId");
        JsonObject meeting = store.find("meetings", "meetingId", id);
        return meeting != null && Store.num(meeting, "meetingOwner") == session.userId ? meeting : null;
    }

    /** 762. Body {meeting {meetingId, meetingSubject, memo}, userId}: the owner edits subject and remark. */
    private JsonObject updateMeetingInfo(JsonObject body, Session session) {
        JsonObject meeting = ownMeeting(body, session);
        if (meeting == null) {
            return BackendServer.fail("只有会议发起人可以修改会议");
        }
        JsonObject asked = Store.obj(body, "meeting");
        String subject = Store.str(asked, "meetingSubject");
        if (subject == null || subject.trim().isEmpty()) {
            return BackendServer.fail("请输入会议主题");
        }
        meeting.addProperty("meetingSubject", subject.trim());
        meeting.addProperty("memo", Store.str(asked, "memo"));
        JsonObject reply = BackendServer.ok("修改成功");
        reply.add("meeting", view(meeting));
        return reply;
    }

    /**
     * 763. Body {meetingId, userId, delMembers: [{memberSourceId}], insMembers: [{memberSourceId}]}: the owner
     * removes and adds notified members (not himself); the new ones get the invitation.
     */
    private JsonObject updateMeetingMember(JsonObject body, Session session) {
        JsonObject meeting = ownMeeting(body, session);
        if (meeting == null) {
            return BackendServer.fail("只有会议发起人可以修改通知人员");
        }
        long meetingId = Store.num(meeting, "meetingId");
        JsonElement del = body.get("delMembers");
        if (del != null && del.isJsonArray()) {
            for (JsonElement e : del.getAsJsonArray()) {
                long userId = Store.num(e.getAsJsonObject(), "memberSourceId");
                JsonObject m = member(meetingId, userId);
                if (m != null && userId != session.userId) {
                    store.list("meetingMembers").remove(m);
                }
            }
        }
        JsonElement ins = body.get("insMembers");
        if (ins != null && ins.isJsonArray()) {
            for (JsonElement e : ins.getAsJsonArray()) {
                long userId = Store.num(e.getAsJsonObject(), "memberSourceId");
                if (store.find("users", "userId", userId) != null && member(meetingId, userId) == null) {
                    addMember(meetingId, userId, session.userId, "NOTIFY");
                }
            }
        }
        return BackendServer.ok("通知人员已修改");
    }

    /** 764. Body {meetingId, userId, leaveReason}: a member other than the owner asks for leave, with a reason. */
    private JsonObject askForLeave(JsonObject body, Session session) {
        JsonObject meeting = visibleMeeting(body, session);
        JsonObject m = meeting == null ? null : member(Store.num(meeting, "meetingId"), session.userId);
        if (m == null || Store.num(meeting, "meetingOwner") == session.userId) {
            return BackendServer.fail("只有参会人可以请假");
        }
        String reason = Store.str(body, "leaveReason");
        if (reason == null || reason.trim().isEmpty()) {
            return BackendServer.fail("请输入请假原因");
        }
        if (!"PENDING".equals(status(meeting, System.currentTimeMillis()))) {
            return BackendServer.fail("会议已开始或已结束，不能请假");
        }
        m.addProperty("acceptStatus", "ASK4LEAVE");
        m.addProperty("leaveReason", reason.trim());
        return BackendServer.ok("请假成功");
    }

    /**
     * 1021. Body {meetingId, userId, duration (min), beginDate (ms)}: the owner moves a meeting that has not begun;
     * the start not in the past, the room free then, the minutes enough.
     */
    private JsonObject updateMeetingTime(JsonObject body, Session session) {
        JsonObject meeting = ownMeeting(body, session);
        if (meeting == null) {
            return BackendServer.fail("只有会议发起人可以修改会议时间");
        }
        long now = System.currentTimeMillis();
        if (!"PENDING".equals(status(meeting, now))) {
            return BackendServer.fail("只能修改未开始的会议");
        }
        long begin = Store.num(body, "beginDate");
        long duration = Store.num(body, "duration");
        if (duration <= 0 || begin < now - MINUTE) {
            return BackendServer.fail("会议时间不正确");
        }
        long left = minutesLeft(session.userId);
        if (left >= 0 && left + Store.num(meeting, "duration") < duration) {
            return BackendServer.fail("会议剩余时长不足");
        }
        long end = begin + duration * MINUTE;
        if (roomTaken(Store.num(meeting, "roomId"), begin, end, Store.num(meeting, "meetingId")) != null) {
            return BackendServer.fail("该会议室在此时间段已被预订");
        }
        meeting.addProperty("beginDate", begin);
        meeting.addProperty("endDate", end);
        meeting.addProperty("duration", duration);
        return BackendServer.ok("会议时间修改成功");
    }

    /**
     * 770. Body {meetingId, userId, file {clientId, webPath, fileName, fileSize}}: a member attaches a file he
     * uploaded (its webPath on this server's file store) to a meeting not cancelled.
     */
    private JsonObject saveMeetingFile(JsonObject body, Session session) {
        JsonObject meeting = visibleMeeting(body, session);
        if (meeting == null) {
            return BackendServer.fail("会议不存在或你不是参会人");
        }
        if (MeetingServices.CANCEL.equals(Store.str(meeting, "meetingStatus"))) {
            return BackendServer.fail("该会议已取消，不能添加附件！");
        }
        JsonObject file = Store.obj(body, "file");
        String webPath = Store.str(file, "webPath");
        String fileName = Store.str(file, "fileName");
        if (webPath == null || !webPath.contains(FileServices.FILES_PREFIX) || fileName == null) {
            return BackendServer.fail("附件还未上传");
        }
        JsonObject row = new JsonObject();
        row.addProperty("meetingId", Store.num(meeting, "meetingId"));
        row.addProperty("fileName", fileName);
        row.addProperty("fileSize", Store.num(file, "fileSize"));
        row.addProperty("webPath", webPath);
        row.addProperty("clientId", Store.str(file, "clientId"));
        row.addProperty("createdBy", session.userId);
        store.insert("meetingFiles", "fileId", row);
        return BackendServer.ok("附件上传成功");
    }

    /** 771. Body {meetingId}. Reply {files: the meeting's files}. */
    private JsonObject queryMeetingFile(JsonObject body, Session session) {
        JsonObject meeting = visibleMeeting(body, session);
        if (meeting == null) {
            return BackendServer.fail("会议不存在或你不是参会人");
        }
        JsonObject reply = BackendServer.ok();
        reply.add("files", Store.array(store.filter("meetingFiles", "meetingId", Store.num(meeting, "meetingId")),
                "createdBy"));
        return reply;
    }

    /** 1061. Body {meetingId, clientId}: the owner deletes a file of his meeting. */
    private JsonObject deleteMeetingFile(JsonObject body, Session session) {
        JsonObject meeting = ownMeeting(body, session);
        if (meeting == null) {
            return BackendServer.fail("只有会议发起人可以删除附件");
        }
        String clientId = Store.str(body, "clientId");
        for (JsonObject f : store.filter("meetingFiles", "meetingId", Store.num(meeting, "meetingId"))) {
            if (clientId != null && clientId.equals(Store.str(f, "clientId"))) {
                store.list("meetingFiles").remove(f);
                return BackendServer.ok("附件已删除");
            }
        }
        return BackendServer.fail("附件不存在");
    }

    /** 287. Body {groupId, userId, page}: the members of a group the caller is in (sourceCode USER). */
    private JsonObject queryGroupMembers(JsonObject body, Session session) {
        long groupId = Store.num(body, "groupId");
        List<JsonObject> rows = store.filter("groupMembers", "groupId", groupId);
        boolean in = false;
        for (JsonObject r : rows) {
            in |= Store.num(r, "userId") == session.userId;
        }
        if (!in) {
            return BackendServer.fail("你不是该群的成员");
        }
        JsonArray members = new JsonArray();
        for (JsonObject r : rows) {
            JsonObject user = store.find("users", "userId", Store.num(r, "userId"));
            JsonObject m = new JsonObject();
            m.addProperty("memberId", Store.num(r, "memberId") != 0 ? Store.num(r, "memberId") : Store.num(r, "userId"));
            m.addProperty("sourceCode", "USER");
            m.addProperty("sourceId", String.valueOf(Store.num(r, "userId")));
            m.addProperty("memberName", Store.str(user, "userName"));
            m.addProperty("memberAvatar", Store.str(user, "avatar"));
            members.add(m);
        }
        JsonObject reply = BackendServer.ok();
        reply.add("members", members);
        return reply;
    }
}
