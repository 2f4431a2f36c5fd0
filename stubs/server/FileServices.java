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
 * {@code <clientId>_<fileName>} and answered with their webPath. A file may come in blocks ({@code &blockNo=i
 * &blockCount=n&fileSize=..}, blocks in order from 0, as the app's BlockReader cuts it): each block is answered
 * with the count received; after the last one the blocks are joined, checked against fileSize, and the file is
 * kept and answered with its webPath. A block out of order, or a size that does not add up, is refused.
 * Downloads answer HTTP Range requests (see send).
 */
public class FileServices {
    static final String FILES_PREFIX = "/files/";

    private final BackendServer server;
    private final Map<String, byte[]> uploaded = new HashMap<>();
    /** Files coming in blocks: the blocks received so far, and their count. */
    private final Map<String, ByteArrayOutputStream> partial = new HashMap<>();
    private final Map<String, Integer> partialBlocks = new HashMap<>();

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
            send(ex, bytes, name.endsWith(".png") ? "image/png" : "application/octet-stream");
        } catch (IOException e) {
            throw e;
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
                int blockNo = Integer.parseInt(query.getOrDefault("blockNo", "0"));
                int blockCount = Integer.parseInt(query.getOrDefault("blockCount", "1"));
                synchronized (server) {
                    reply = receiveBlock(name, body, blockNo, blockCount, query.get("fileSize"));
                }
                if (blockNo == blockCount - 1 && "S".equals(Store.str(reply, "errCode"))) {
                    reply.addProperty("webPath", "http://" + ex.getRequestHeaders().getFirst("Host") + FILES_PREFIX
                            + java.net.URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
                }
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

    /**
     * Answers a GET of a file: 200 with all its bytes, or, for a request with one "Range: bytes=a-b" (or "a-", or
     * "-n", the last n bytes), 206 with that part and "Content-Range: bytes a-b/length"; a range that starts past the
     * end gets 416 with "Content-Range: bytes *&#47;length". A header of several ranges or another unit is ignored
     * (200). With the system property server.fileRate (bytes per second, as -Dserver.port) the body goes out at
     * that speed, a slow link's.
     */
    static void send(HttpExchange ex, byte[] bytes, String contentType) throws IOException {
        long length = bytes.length;
        long from = 0;
        long to = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    long suffix = Long.parseLong(spec.substring(1));
                    from = Math.max(0, length - suffix);
                    code = suffix > 0 && length > 0 ? 206 : 416;
                } else if (dash > 0) {
                    from = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        to = Math.min(to, Long.parseLong(spec.substring(dash + 1)));
                    }
                    code = from < length && from <= to ? 206 : 416;
                }
            } catch (NumberFormatException e) {
                code = 200;
                from = 0;
                to = length - 1;
            }
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (code == 416) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (code == 206) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        int count = (int) (to - from + 1);
        ex.sendResponseHeaders(code, count == 0 ? -1 : count);
        if (count == 0) {
            return;
        }
        int rate = Integer.getInteger("server.fileRate", 0);
        int piece = rate > 0 ? Math.max(1, rate / 20) : count;
        try (OutputStream os = ex.getResponseBody()) {
            for (int off = (int) from, end = (int) to + 1; off < end; off += piece) {
                os.write(bytes, off, Math.min(piece, end - off));
                os.flush();
                if (rate > 0 && off + piece < end) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /** Takes block {@code blockNo} of {@code blockCount}; after the last one the file is kept under its name. */
    private JsonObject receiveBlock(String name, byte[] body, int blockNo, int blockCount, String fileSize) {
        if (blockCount < 1 || blockNo < 0 || blockNo >= blockCount) {
            return BackendServer.fail("上传参数错误");
        }
        if (blockNo == 0) {
            partial.put(name, new ByteArrayOutputStream());
            partialBlocks.put(name, 0);
        } else if (!partialBlocks.containsKey(name) || partialBlocks.get(name) != blockNo) {
            return BackendServer.fail("文件块顺序错误");
        }
        partial.get(name).write(body, 0, body.length);
        partialBlocks.put(name, blockNo + 1);
        JsonObject reply;
        if (blockNo == blockCount - 1) {
            byte[] whole = partial.remove(name).toByteArray();
            partialBlocks.remove(name);
            if (fileSize != null && Long.parseLong(fileSize) != whole.length) {
                return BackendServer.fail("文件大小不符");
            }
            uploaded.put(name, whole);
        }
        reply = BackendServer.ok();
        reply.addProperty("receivedBlocks", blockNo + 1);
        return reply;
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

    static Map<String, String> query(String raw) throws IOException {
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
