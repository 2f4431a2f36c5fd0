// Stand-in of the app's backend: the live-stream service (live rooms of an org, and each room's page).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Collection "lives": one row per live room (liveId, login = the hosting account, name, orgId, createdAt,
 * startTime, endTime). A room is live between its start and end, upcoming before, finished after. Its page is
 * stubs/server/h5/live/index.html with the room's id.
 */
public class MuduServices {
    private static final String[] ROOM_FIELDS = {"liveId", "login", "name", "createdAt"};

    private final BackendServer server;
    private final Store store;

    private MuduServices(BackendServer server) {
        this.server = server;
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final MuduServices s = new MuduServices(server);
        server.registerForUser("com.dorlaria.mudu.svr.getMuduLives.biz.ext", s::getMuduLives);
        server.registerForUser("com.dorlaria.mudu.svr.getMuduLiveUrlById.biz.ext", s::getMuduLiveUrlById);
    }

    /** Body {userId}; needs a session. Reply {onlist, beforlist, oldlist}: the rooms of the user's org. */
    private JsonObject getMuduLives(JsonObject body, Session session) throws ParseException {
        long orgId = Store.num(store.find("users", "userId", session.userId), "orgId");
        JsonArray on = new JsonArray();
        JsonArray before = new JsonArray();
        JsonArray old = new JsonArray();
        Date now = new Date();
        for (JsonObject live : store.filter("lives", "orgId", orgId)) {
            JsonObject room = new JsonObject();
            for (String field : ROOM_FIELDS) {
                room.add(field, live.get(field));
            }
            if (now.before(date(live, "startTime"))) {
                before.add(room);
            } else if (now.after(date(live, "endTime"))) {
                old.add(room);
            } else {
                on.add(room);
            }
        }
        JsonObject reply = BackendServer.ok();
        reply.add("onlist", on);
        reply.add("beforlist", before);
        reply.add("oldlist", old);
        return reply;
    }

    /** Body {login, liveId}; needs a session. Reply {liveUrl}: the page of that room of the user's org. */
    private JsonObject getMuduLiveUrlById(JsonObject body, Session session) {
        JsonObject live = store.find("lives", "liveId", Store.str(body, "liveId"));
        long orgId = Store.num(store.find("users", "userId", session.userId), "orgId");
        if (live == null || Store.num(live, "orgId") != orgId
                || !Store.str(live, "login").equals(Store.str(body, "login"))) {
            return BackendServer.fail("直播不存在");
        }
        JsonObject reply = BackendServer.ok();
        reply.addProperty("liveUrl", "http://server.example:" + server.getPort() + "/h5/live/index.html?liveId="
                + Store.str(live, "liveId"));
        return reply;
    }

    private static Date date(JsonObject row, String field) throws ParseException {
        return new SimpleDateFormat(Store.DATE_FORMAT).parse(Store.str(row, field));
    }
}
