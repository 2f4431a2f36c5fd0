// Stand-in of the app's backend: the app's version records and their APK downloads, the company Wi-Fi list and
// the company phone book of caller ID.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MineServices {
    static final String DOWNLOAD_PREFIX = "/download/";

    private final Store store;
    private final BackendServer server;

    private MineServices(BackendServer server) {
        this.server = server;
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final MineServices s = new MineServices(server);
        server.register("com.dorlaria.appmgr.svr.getAppLastHisByPackage.biz.ext", (body, session) -> s.lastHis(body));
        server.registerForUser("com.dorlaria.plugin.tool.svr.queryAllWifiInfo.biz.ext", (body, session) -> s.wifi(session));
        server.registerForUser("com.dorlaria.plugin.tool.svr.queryAllTelContactsInfo.biz.ext", s::telContacts);
        server.registerForUser("com.dorlaria.plugin.tool.svr.queryAllTelContactsInfoByTelNo.biz.ext", s::telContactsByTelNo);
        server.registerHandler(DOWNLOAD_PREFIX, s::download);
    }

    /** Body {"osName","userId","pkgName"}: the newest version record ("his") of that package for that system. */
    private JsonObject lastHis(JsonObject body) {
        String pkgName = Store.str(body, "pkgName");
        String osName = Store.str(body, "osName");
        if (pkgName == null || pkgName.isEmpty()) {
            return BackendServer.fail("包名不能为空");
        }
        JsonObject last = newest(store, pkgName, osName);
        if (last == null) {
            return BackendServer.fail("未找到该应用的版本信息");
        }
        JsonObject his = last.deepCopy();
        his.addProperty("lastHisId", Store.num(last, "appHisId"));
        JsonObject reply = BackendServer.ok();
        reply.add("his", his);
        return reply;
    }

    /** The newest version record of the package for the system (any system when osName is null), or null. */
    static JsonObject newest(Store store, String pkgName, String osName) {
        JsonObject last = null;
        for (JsonObject his : store.filter("appHis", "packageName", pkgName)) {
            String os = Store.str(his, "osName");
            if (osName != null && os != null && !os.equalsIgnoreCase(osName)) {
                continue;
            }
            if (last == null || Store.num(his, "appHisId") > Store.num(last, "appHisId")) {
                last = his;
            }
        }
        return last;
    }

    /** The ids of the organisations the user works in. */
    private Set<Long> orgsOf(long userId) {
        Set<Long> orgs = new HashSet<>();
        for (JsonObject emp : store.filter("employees", "userId", userId)) {
            orgs.add(Store.num(emp, "orgId"));
        }
        return orgs;
    }

    /** The Wi-Fi networks ("wifiInfo") of the caller's organisations. */
    private JsonObject wifi(Session session) {
        Set<Long> orgs = orgsOf(session.userId);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject w : store.list("wifi")) {
            if (orgs.contains(Store.num(w, "orgId"))) {
                list.add(w);
            }
        }
        JsonObject reply = BackendServer.ok();
        reply.add("wifiInfo", Store.array(list, "orgId"));
        return reply;
    }

    /** The phone book of the caller's organisations: one entry per employee with a number. */
    private List<JsonObject> phoneBook(long userId) {
        Set<Long> orgs = orgsOf(userId);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject emp : store.list("employees")) {
            String telNo = Store.str(emp, "telNo");
            if (telNo == null || telNo.isEmpty() || !orgs.contains(Store.num(emp, "orgId"))) {
                continue;
            }
            JsonObject c = new JsonObject();
            c.addProperty("telNo", telNo);
            c.addProperty("userId", Store.num(emp, "userId"));
            c.addProperty("userName", Store.str(emp, "userName"));
            c.addProperty("deptName", Store.str(emp, "deptName"));
            c.addProperty("orgName", Store.str(emp, "orgName"));
            c.addProperty("avatar", Store.str(emp, "avatar"));
            list.add(c);
        }
        return list;
    }

    /** Body {"userId","page":{begin,length,count}}: a page of the phone book ("contacts"), with the total. */
    private JsonObject telContacts(JsonObject body, Session session) {
        List<JsonObject> all = phoneBook(session.userId);
        JsonObject page = Store.obj(body, "page");
        int begin = page == null ? 0 : (int) Store.num(page, "begin");
        int length = page == null || Store.num(page, "length") <= 0 ? all.size() : (int) Store.num(page, "length");
        begin = Math.max(0, Math.min(begin, all.size()));
        List<JsonObject> rows = all.subList(begin, Math.min(all.size(), begin + length));
        JsonObject outPage = new JsonObject();
        outPage.addProperty("begin", begin);
        outPage.addProperty("length", length);
        outPage.addProperty("totalCount", all.size());
        JsonObject reply = BackendServer.ok();
        reply.add("contacts", Store.array(rows));
        reply.add("page", outPage);
        return reply;
    }

    /** Body {"telNo"}: the phone book's entries with that number ("contacts", empty when it is nobody's). */
    private JsonObject telContactsByTelNo(JsonObject body, Session session) {
        String telNo = Store.str(body, "telNo");
        if (telNo == null || telNo.trim().isEmpty()) {
            return BackendServer.fail("电话号码不能为空");
        }
        JsonArray found = new JsonArray();
        for (JsonObject c : phoneBook(session.userId)) {
            if (telNo.trim().equals(Store.str(c, "telNo"))) {
                found.add(c);
            }
        }
        JsonObject reply = BackendServer.ok();
        reply.add("contacts", found);
        return reply;
    }

    /** GET /download/&lt;file&gt;: the APK of the version record whose appUrl names that path, made here. */
    private void download(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            JsonObject his = null;
            synchronized (server) {
                for (JsonObject h : store.list("appHis")) {
                    String url = Store.str(h, "appUrl");
                    if (url != null && url.endsWith(path)) {
                        his = h.deepCopy();
                    }
                }
            }
            if (!"GET".equals(ex.getRequestMethod()) || his == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] apk = makeApk(his);
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(apk);
            }
        } finally {
            ex.close();
        }
    }

    /**
     * A small APK-shaped zip for the version record: its package and version, and a filler (64 KiB, the same for
     * the same record) so that the download takes several reads.
     */
    static byte[] makeApk(JsonObject his) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            JsonObject version = new JsonObject();
            version.addProperty("packageName", Store.str(his, "packageName"));
            version.addProperty("versionName", Store.str(his, "versionName"));
            version.addProperty("versionCode", Store.num(his, "versionCode"));
            zip.putNextEntry(new ZipEntry("assets/version.json"));
            zip.write(version.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            byte[] filler = new byte[64 * 1024];
            new Random(Store.num(his, "appHisId")).nextBytes(filler);
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(filler);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
