// Stand-in of the app's backend: the network disk (the files of an org) and the download of a file.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;

/**
 * Collection "netdics": one row per file (fileId, fileName, userId = its owner, orgId, createdDate, content = the
 * file's text). A file is listed to the users of its org with its owner's name and its size, and downloads from
 * /netdic/&lt;fileId&gt;.
 */
public class NetDicServices {
    private final BackendServer server;
    private final Store store;

    private NetDicServices(BackendServer server) {
        this.server = server;
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final NetDicServices s = new NetDicServices(server);
        server.registerForUser("com.dorlaria.netdic.svr.queryNetDics.biz.ext", s::queryNetDics);
    }

    /** Body {userId}; needs a session. Reply {netdics: the files of the user's org, newest first}. */
    private JsonObject queryNetDics(JsonObject body, Session session) {
        long orgId = Store.num(store.find("users", "userId", session.userId), "orgId");
        JsonArray files = new JsonArray();
        for (JsonObject row : store.filter("netdics", "orgId", orgId)) {
            JsonObject file = new JsonObject();
            file.addProperty("fileId", Store.num(row, "fileId"));
            file.addProperty("fileName", Store.str(row, "fileName"));
            file.addProperty("fileSize", content(row).length);
            file.addProperty("userName", Store.str(store.find("users", "userId", Store.num(row, "userId")), "userName"));
            file.addProperty("createdDate", Store.str(row, "createdDate") + ".0");
            file.addProperty("url", "http://server.example:" + server.getPort() + "/netdic/" + Store.num(row, "fileId"));
            files.add(file);
        }
        JsonObject reply = BackendServer.ok();
        reply.add("netdics", files);
        return reply;
    }

    private static byte[] content(JsonObject row) {
        return Store.str(row, "content").getBytes(StandardCharsets.UTF_8);
    }

    /** GET /netdic/&lt;fileId&gt;: the file's bytes (or the part a Range header asks for), else 404. */
    static HttpHandler files(final BackendServer server) {
        return (HttpExchange ex) -> {
            try {
                JsonObject row;
                synchronized (server) {
                    row = server.getStore().find("netdics", "fileId",
                            ex.getRequestURI().getPath().substring("/netdic/".length()));
                }
                if (row == null) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                FileServices.send(ex, content(row), "application/octet-stream");
            } finally {
                ex.close();
            }
        };
    }
}
