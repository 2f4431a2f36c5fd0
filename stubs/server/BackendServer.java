// Stand-in of the app's backend: an HTTP server (JDK com.sun.net.httpserver) answering the app's JSON services.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every call is POST /seapp/&lt;service path&gt; with a JSON object body and is answered with a JSON object
 * {"errCode":"S"|"E","errMsg":...,...} and HTTP 200. The header vsessionid names the caller's session.
 * Services are functions (body, session) -&gt; reply registered by path; calls run one at a time.
 */
public class BackendServer {

    /** One service. session is the caller's live session, or null when the call carries none. */
    public interface Service {
        JsonObject call(JsonObject body, Session session) throws Exception;
    }

    public static final long SESSION_MILLIS = 7L * 24 * 3600 * 1000;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Store store;
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Handlers of other paths than /seapp/ (e.g. file downloads), by path prefix. */
    private final Map<String, HttpHandler> handlers = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;
    /** The session a login service opened during the current call; sent back as response headers. */
    private Session openedInCall;

    public BackendServer(Store store) {
        this.store = store;
        LoginServices.register(this);
        RegisterServices.register(this);
        AppServices.register(this);
        MineServices.register(this);
        MsgServices.register(this);
        MeetingServices.register(this);
        MeetingListServices.register(this);
        MeetingCallServices.register(this);
        ChatServices.register(this);
        MuduServices.register(this);
        MailServices.register(this);
        NetDicServices.register(this);
        CircleServices.register(this);
        FileServices.register(this);
        ContactServices.register(this);
        GroupServices.register(this);
        GiftServices.register(this);
        AgoraServices.register(this);
    }

    /** Loads the seed and listens on port (0 = any free port) of the loopback address server.example names. */
    public static BackendServer start(int port) {
        BackendServer server = new BackendServer(Store.loadSeed());
        try {
            server.listen(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        return server;
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer server = start(Integer.getInteger("server.port", 5288));
        System.out.println("Backend stand-in listening on http://" + address("server.example").getHostAddress() + ":"
                + server.getPort() + "/seapp/");
        try {
            PgyerServer.start(server);
            System.out.println("Update check stand-in listening on https://" + address("www.pgyer.com").getHostAddress() + "/");
        } catch (IllegalStateException e) {
            System.out.println("No update check stand-in: " + e.getCause());
        }
        Thread.currentThread().join();
    }

    /** The loopback address that a hosts file (-Djdk.net.hosts.file) gives the host, else 127.0.0.1. */
    static InetAddress address(String host) {
        if (System.getProperty("jdk.net.hosts.file") != null) {
            try {
                InetAddress named = InetAddress.getByName(host);
                if (named.isLoopbackAddress()) {
                    return named;
                }
            } catch (IOException e) {
                // not in the hosts file
            }
        }
        return InetAddress.getLoopbackAddress();
    }

    private void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(address("server.example"), port), 0);
        http.createContext("/seapp/", this::handle);
        http.createContext("/h5/", AppServices::page);
        for (Map.Entry<String, HttpHandler> h : handlers.entrySet()) {
            http.createContext(h.getKey(), h.getValue());
        }
        http.createContext("/netdic/", NetDicServices.files(this));
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    /** Listens again on port, with the state it holds, after {@link #stop()}. */
    public void resume(int port) throws IOException {
        listen(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public Store getStore() {
        return store;
    }

    public void register(String path, Service service) {
        services.put(path, service);
    }

    /** As {@link #register}, for a service of a logged-in caller: without a session it answers notLoggedIn. */
    public void registerForUser(String path, Service service) {
        register(path, (body, session) -> session == null ? notLoggedIn() : service.call(body, session));
    }

    /** Serves the paths under prefix (not JSON services) with handler; register before the server listens. */
    public void registerHandler(String prefix, HttpHandler handler) {
        handlers.put(prefix, handler);
    }

    /** Opens a session for the user; the current reply carries it as headers vsessionid / vexpire. */
    public Session openSession(long userId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) {
            id.append(String.format("%02x", x));
        }
        Session s = new Session(id.toString(), userId, new Date(System.currentTimeMillis() + SESSION_MILLIS));
        sessions.put(s.id, s);
        openedInCall = s;
        return s;
    }

    public static JsonObject ok() {
        return ok("");
    }

    /** Success with the message the app shows. */
    public static JsonObject ok(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errCode", "S");
        o.addProperty("errMsg", msg);
        return o;
    }

    public static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errCode", "E");
        o.addProperty("errMsg", msg);
        return o;
    }

    /** The reply of a service that needs a login when the call has no live session. */
    public static JsonObject notLoggedIn() {
        return fail("登录已过期，请重新登录");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/seapp/".length());
            String text = readBody(ex.getRequestBody());
            JsonObject reply;
            Session opened;
            synchronized (this) {
                openedInCall = null;
                reply = dispatch(path, text, ex.getRequestHeaders().getFirst("vsessionid"));
                opened = openedInCall;
                openedInCall = null;
            }
            if (opened != null) {
                ex.getResponseHeaders().set("vsessionid", opened.id);
                ex.getResponseHeaders().set("vexpire", Store.formatDate(opened.expires));
            }
            byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject dispatch(String path, String text, String sessionId) {
        Service service = services.get(path);
        if (service == null) {
            return fail("unknown service " + path);
        }
        JsonObject body;
        try {
            JsonElement e = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
            if (!e.isJsonObject()) {
                return fail("请求内容必须是JSON对象");
            }
            body = e.getAsJsonObject();
        } catch (RuntimeException e) {
            return fail("请求内容不是有效的JSON");
        }
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session != null && session.isExpired()) {
            sessions.remove(session.id);
            session = null;
        }
        try {
            JsonObject reply = service.call(body, session);
            return reply != null ? reply : ok();
        } catch (Exception e) {
            e.printStackTrace();
            return fail("服务器内部错误: " + e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
