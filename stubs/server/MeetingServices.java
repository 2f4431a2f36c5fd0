// Stand-in of the app's backend: meeting rooms, their bookings and each user's meeting minutes.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Collections: "meetingRooms" (addresses, isLeaf "N", and the rooms in them, parentId = the address; orgId = the
 * org whose users see them), "meetings" (meetingId, meetingSubject, meetingOwner, ownerName, roomId, beginDate and
 * endDate in ms, duration in minutes, meetingStatus PENDING/MEETING/COMPLETE/CANCEL), "meetingQuotas" (per user:
 * freeMins, extraMins granted, infinite "Y"/"N"). A meeting that is not cancelled books its room from beginDate to
 * endDate and uses its owner's minutes: free minutes first, then paid ones.
 */
public class MeetingServices {
    static final String CANCEL = "CANCEL";

    private final Store store;

    private MeetingServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final MeetingServices s = new MeetingServices(server);
        server.registerForUser("com.dorlaria.meeting.svr.queryMeetingRooms.biz.ext", s::queryMeetingRooms);
        server.registerForUser("com.dorlaria.meeting.svr.queryMeetingRoomPresent.biz.ext", s::queryMeetingRoomPresent);
        server.registerForUser("com.dorlaria.meeting.svr.queryMeetingTime.biz.ext", s::queryMeetingTime);
    }

    /** Body {userId}; needs a session. Reply {rooms: the addresses and rooms of the user's org}. */
    private JsonObject queryMeetingRooms(JsonObject body, Session session) {
        JsonObject user = store.find("users", "userId", session.userId);
        JsonObject reply = BackendServer.ok();
        reply.add("rooms", Store.array(store.filter("meetingRooms", "orgId", Store.num(user, "orgId")), "orgId"));
        return reply;
    }

    /**
     * Body {date: "yyyy-MM-dd HH:mm:ss" (the day's start), roomIds: "12,15"}; needs a session. Reply {present: the
     * bookings of those rooms that begin on that day: roomId, beginDate, endDate, userName, userTel of the owner}.
     */
    private JsonObject queryMeetingRoomPresent(JsonObject body, Session session) {
        long dayStart;
        try {
            dayStart = new SimpleDateFormat(Store.DATE_FORMAT).parse(Store.str(body, "date")).getTime();
        } catch (ParseException | NullPointerException e) {
            return BackendServer.fail("日期格式不正确");
        }
        long dayEnd = dayStart + 24L * 3600 * 1000;
        Set<Long> rooms = new HashSet<>();
        String roomIds = Store.str(body, "roomIds");
        for (String id : (roomIds == null ? "" : roomIds).split(",")) {
            if (!id.trim().isEmpty()) {
                rooms.add(Long.parseLong(id.trim()));
            }
        }
        JsonArray present = new JsonArray();
        for (JsonObject meeting : store.list("meetings")) {
            long begin = Store.num(meeting, "beginDate");
            if (!rooms.contains(Store.num(meeting, "roomId")) || CANCEL.equals(Store.str(meeting, "meetingStatus"))
                    || begin < dayStart || begin >= dayEnd) {
                continue;
            }
            JsonObject owner = store.find("users", "userId", Store.num(meeting, "meetingOwner"));
            JsonObject booking = new JsonObject();
            booking.addProperty("roomId", Store.num(meeting, "roomId"));
            booking.addProperty("beginDate", begin);
            booking.addProperty("endDate", Store.num(meeting, "endDate"));
            booking.addProperty("userName", Store.str(owner, "userName"));
            booking.addProperty("userTel", Store.str(owner, "telNo"));
            present.add(booking);
        }
        JsonObject reply = BackendServer.ok();
        reply.add("present", present);
        return reply;
    }

    /**
     * Body {userId}; needs a session. Reply {isInfinite, isOver ("Y"/"N"), freeLeaveMins, extraLeaveMins,
     * totalLeaveMins}: the caller's granted minutes less the durations of his meetings that are not cancelled.
     */
    private JsonObject queryMeetingTime(JsonObject body, Session session) {
        JsonObject reply = BackendServer.ok();
        JsonObject quota = store.find("meetingQuotas", "userId", session.userId);
        long free = Store.num(quota, "freeMins");
        long extra = Store.num(quota, "extraMins");
        long used = 0;
        for (JsonObject meeting : store.filter("meetings", "meetingOwner", session.userId)) {
            if (!CANCEL.equals(Store.str(meeting, "meetingStatus"))) {
                used += Store.num(meeting, "duration");
            }
        }
        long freeLeft = Math.max(0, free - used);
        long extraLeft = Math.max(0, extra - Math.max(0, used - free));
        boolean infinite = Store.bool(quota, "infinite");
        reply.addProperty("isInfinite", infinite ? "Y" : "N");
        reply.addProperty("isOver", !infinite && freeLeft + extraLeft == 0 ? "Y" : "N");
        reply.addProperty("freeLeaveMins", freeLeft);
        reply.addProperty("extraLeaveMins", extraLeft);
        reply.addProperty("totalLeaveMins", freeLeft + extraLeft);
        return reply;
    }
}
