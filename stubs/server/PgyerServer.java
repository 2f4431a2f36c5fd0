// Stand-in of the app distribution service's update check (POST https://www.pgyer.com/apiv2/app/check, which
// AppUpgradeManager.checkUpdateAppForPgy asks): it answers from the backend stand-in's version records.
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on port 443 of the address that the hosts file (-Djdk.net.hosts.file) gives www.pgyer.com, with the key
 * and certificate of stubs/server/pgyer.p12 (password changeit), which the runs trust (-Djavax.net.ssl.trustStore).
 * Collection "pgyerApps" ({apiKey, appKey, packageName}) names the app of each key; the answer is the newest
 * version record ("appHis", system ANDROID) of its package: {code 0, data {buildVersion, buildVersionNo,
 * buildUpdateDescription, downloadURL (the record's appUrl, which the backend stand-in serves), buildShortcutUrl ""}},
 * or {code, message} for an unknown key.
 */
public class PgyerServer {
    static final String KEYSTORE = "stubs/server/pgyer.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final BackendServer backend;
    private final HttpsServer https;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private PgyerServer(BackendServer backend) throws Exception {
        this.backend = backend;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(BackendServer.address("www.pgyer.com"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/apiv2/app/check", this::check);
        https.setExecutor(executor);
        https.start();
    }

    /** Listens for the checks of the apps of backend's store. */
    public static PgyerServer start(BackendServer backend) {
        try {
            return new PgyerServer(backend);
        } catch (Exception e) {
            throw new IllegalStateException("cannot listen on port 443 for www.pgyer.com", e);
        }
    }

    public void stop() {
        https.stop(0);
        executor.shutdownNow();
    }

    /** Form fields _api_key and appKey. */
    private void check(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = FileServices.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonObject reply = new JsonObject();
            synchronized (backend) {
                Store store = backend.getStore();
                JsonObject app = store.find("pgyerApps", "apiKey", form.get("_api_key"), "appKey", form.get("appKey"));
                JsonObject his = app == null ? null : MineServices.newest(store, Store.str(app, "packageName"), "ANDROID");
                reply.addProperty("code", his == null ? 1021 : 0);
                reply.addProperty("message", his == null ? "应用不存在或 API Key 错误" : "");
                if (his != null) {
                    JsonObject data = new JsonObject();
                    data.addProperty("buildVersion", Store.str(his, "versionName"));
                    data.addProperty("buildVersionNo", String.valueOf(Store.num(his, "versionCode")));
                    String note = Store.str(his, "updateDescription");
                    data.addProperty("buildUpdateDescription", note == null ? "" : note);
                    data.addProperty("downloadURL", Store.str(his, "appUrl"));
                    data.addProperty("buildShortcutUrl", "");
                    reply.add("data", data);
                }
            }
            FileServices.send(ex, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } finally {
            ex.close();
        }
    }
}
