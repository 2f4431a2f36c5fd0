// Stand-in of the app's backend: the apps of the work tab (versions of apps, as MpAppHisV rows), the pages of
// its H5 apps and the public numbers' article pages.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Collection "apps": one row per version of an app (appHisId; appId names the app), with the org whose users may
 * use it (orgId). An app's newest version is the one with the
 * largest appHisId; it is the one the user's list shows, and its id is every version's lastHisId.
 */
public class AppServices {
    /** Fields of an app row that stay on the server. */
    static final String[] PRIVATE_APP_FIELDS = {"orgId"};

    private final Store store;
    private final BackendServer server;

    private AppServices(BackendServer server) {
        this.server = server;
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final AppServices s = new AppServices(server);
        server.registerForUser("com.dorlaria.appmgr.svr.queryUserApps.biz.ext", s::queryUserApps);
        server.registerForUser("com.dorlaria.appmgr.svr.getAppDetail.biz.ext", s::getAppDetail);
        server.registerHandler("/h5/news.html", s::news);
    }

    /** Body {userId}; needs that user's session. Reply {apps: the newest version of each app the user may use}. */
    private JsonObject queryUserApps(JsonObject body, Session session) {
        JsonObject user = store.find("users", "userId", session.userId);
        JsonArray apps = new JsonArray();
        for (JsonObject app : store.list("apps")) {
            if (Store.num(app, "appHisId") == lastHisId(Store.num(app, "appId")) && mayUse(user, app)) {
                apps.add(publicApp(app));
            }
        }
        JsonObject reply = BackendServer.ok();
        reply.add("apps", apps);
        return reply;
    }

    /** Body {appHisId, userId}; needs a session. Reply {app: that version, with lastHisId its app's newest}. */
    private JsonObject getAppDetail(JsonObject body, Session session) {
        JsonObject app = store.find("apps", "appHisId", Store.num(body, "appHisId"));
        if (app == null || !mayUse(store.find("users", "userId", session.userId), app)) {
            return BackendServer.fail("应用不存在");
        }
        JsonObject reply = BackendServer.ok();
        reply.add("app", publicApp(app));
        return reply;
    }

    private boolean mayUse(JsonObject user, JsonObject app) {
        return user != null && Store.num(app, "orgId") == Store.num(user, "orgId");
    }

    private long lastHisId(long appId) {
        long last = 0;
        for (JsonObject version : store.filter("apps", "appId", appId)) {
            last = Math.max(last, Store.num(version, "appHisId"));
        }
        return last;
    }

    private JsonObject publicApp(JsonObject app) {
        JsonObject out = Store.copyWithout(app, PRIVATE_APP_FIELDS);
        out.addProperty("lastHisId", lastHisId(Store.num(app, "appId")));
        return out;
    }

    /**
     * GET /h5/news.html?publicNoId=&amp;materialId=&amp;itemId=: the page of that public number's article (collection
     * "articles": publicNoId, materialId, itemId, title, author, publishDate, contentHtml), else 404.
     */
    private void news(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = FileServices.query(ex.getRequestURI().getRawQuery());
            JsonObject a;
            synchronized (server) {
                a = store.find("articles", "materialId", q.get("materialId"), "itemId", q.get("itemId"));
                a = a != null && Store.matches(a.get("publicNoId"), q.get("publicNoId")) ? a.deepCopy() : null;
            }
            if (a == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String title = Store.str(a, "title");
            FileServices.send(ex, ("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                    + "content=\"width=device-width\"><title>" + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n<p>"
                    + Store.str(a, "author") + " " + Store.str(a, "publishDate") + "</p>\n" + Store.str(a, "contentHtml")
                    + "\n</body>\n</html>\n").getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
        } finally {
            ex.close();
        }
    }

    /** GET /h5/&lt;path&gt;: a file of stubs/server/h5 (an H5 app's page), else 404. */
    static void page(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/h5/".length());
            byte[] out = null;
            if (!path.contains("..")) {
                Path file = Paths.get("stubs", "server", "h5", path);
                if (Files.isRegularFile(file)) {
                    out = Files.readAllBytes(file);
                } else {
                    try (InputStream in = AppServices.class.getResourceAsStream("/server/h5/" + path)) {
                        out = in == null ? null : in.readAllBytes();
                    }
                }
            }
            if (out == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "application/octet-stream");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }
}
