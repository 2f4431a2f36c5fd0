// Stand-in of the app's backend: the file store (uploads to MP_UPLOAD_URL, and the files at their webPath).
package server;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Files by name under {@code GET /files/<name>}: the pictures of the seed's collection "files" ({name, width,
 * height, color "#RRGGBB", and optionally qr: a text drawn as a QR code over the picture), made here as PNG, and
 * the files uploaded to {@code POST /upload?clientId=..&fileName=..} (the body is the file), kept in memory as
 * {@code <clientId>_<fileName>} and answered with their webPath.
 */
public class FileServices {
    static final String FILES_PREFIX = "/files/";

    private final BackendServer server;
    private final Map<String, byte[]> uploaded = new HashMap<>();

    private FileServices(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer server) {
        FileServices s = new FileServices(server);
        server.registerHandler(FILES_PREFIX, s::file);
        server.registerHandler("/upload", s::upload);
    }

    private void file(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring(FILES_PREFIX.length());
            byte[] bytes = null;
            synchronized (server) {
                if (uploaded.containsKey(name)) {
                    bytes = uploaded.get(name);
                } else {
                    JsonObject seeded = server.getStore().find("files", "name", name);
                    if (seeded != null) {
                        bytes = makePng(seeded);
                    }
                }
            }
            if (!"GET".equals(ex.getRequestMethod()) || bytes == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "application/octet-stream");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        try {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            JsonObject reply;
            String clientId = query.get("clientId");
            String fileName = query.get("fileName");
            if (!"POST".equals(ex.getRequestMethod()) || clientId == null || fileName == null
                    || fileName.contains("/") || clientId.contains("/")) {
                reply = BackendServer.fail("上传参数错误");
            } else {
                byte[] body = readAll(ex.getRequestBody());
                String name = clientId + "_" + fileName;
                synchronized (server) {
                    uploaded.put(name, body);
                }
                reply = BackendServer.ok();
                reply.addProperty("webPath", "http://" + ex.getRequestHeaders().getFirst("Host") + FILES_PREFIX + name);
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    /** The seeded picture: a plain colour, with its QR code (black on white, centred) when it has one. */
    static byte[] makePng(JsonObject seeded) throws Exception {
        int width = (int) Store.num(seeded, "width");
        int height = (int) Store.num(seeded, "height");
        int color = Integer.parseInt(Store.str(seeded, "color").substring(1), 16);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color);
            }
        }
        String qr = Store.str(seeded, "qr");
        if (qr != null) {
            int size = Math.min(width, height);
            BitMatrix m = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, size, size);
            int left = (width - size) / 2;
            int top = (height - size) / 2;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    image.setRGB(left + x, top + y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
