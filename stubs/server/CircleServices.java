// Stand-in of the app's backend: the work circle (text posts of an org's users).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection "circles": one row per post (circleId, userId = its author, orgId, content, createdDate). The users
 * of an org see its posts, newest first.
 */
public class CircleServices {
    static final int MAX_CONTENT = 1000;

    private final Store store;

    private CircleServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final CircleServices s = new CircleServices(server);
        server.registerForUser("com.dorlaria.circle.svr.queryWorkCircles.biz.ext", s::queryWorkCircles);
        server.registerForUser("com.dorlaria.circle.svr.publishWorkCircle.biz.ext", s::publishWorkCircle);
    }

    /** Body {userId}; needs a session. Reply {circles: the posts of the user's org with userName, newest first}. */
    private JsonObject queryWorkCircles(JsonObject body, Session session) {
        long orgId = Store.num(store.find("users", "userId", session.userId), "orgId");
        List<JsonObject> rows = new ArrayList<>(store.filter("circles", "orgId", orgId));
        rows.sort((a, b) -> Long.compare(Store.num(b, "circleId"), Store.num(a, "circleId")));
        JsonArray circles = new JsonArray();
        for (JsonObject row : rows) {
            JsonObject post = Store.copyWithout(row, "orgId");
            post.addProperty("userName", Store.str(store.find("users", "userId", Store.num(row, "userId")), "userName"));
            circles.add(post);
        }
        JsonObject reply = BackendServer.ok();
        reply.add("circles", circles);
        return reply;
    }

    /** Body {userId, content}; needs a session. Stores the caller's post (1 to MAX_CONTENT characters). */
    private JsonObject publishWorkCircle(JsonObject body, Session session) {
        String content = Store.str(body, "content");
        content = content == null ? "" : content.trim();
        if (content.isEmpty()) {
            return BackendServer.fail("内容不能为空");
        }
        if (content.length() > MAX_CONTENT) {
            return BackendServer.fail("内容不能超过" + MAX_CONTENT + "字");
        }
        JsonObject post = new JsonObject();
        post.addProperty("userId", session.userId);
        post.addProperty("orgId", Store.num(store.find("users", "userId", session.userId), "orgId"));
        post.addProperty("content", content);
        post.addProperty("createdDate", Store.now());
        store.insert("circles", "circleId", post);
        JsonObject reply = BackendServer.ok();
        reply.addProperty("circleId", Store.num(post, "circleId"));
        return reply;
    }
}
