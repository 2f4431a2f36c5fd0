// Stand-in of the app's backend: the gift catalogue (request 521), the gifts' pictures, and the rule of a GIFT
// message (its gift must be on offer).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collection "gifts": giftId, giftName, color (its picture's colour), status ("A" on offer, else withdrawn),
 * giftThumbnail and gifUrl (the pictures, served here at GET /gift/&lt;giftId&gt;/thumb.png and /anim.gif).
 */
public class GiftServices {
    private final Store store;

    private GiftServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final GiftServices s = new GiftServices(server);
        server.registerForUser("com.dorlaria.lmgift.svr.queryGiftList.biz.ext", s::queryGiftList);
        server.registerHandler("/gift/", s.pictures());
    }

    /**
     * Request 521. Body {fromUserId, toUserId, groupId}; needs a session, and fromUserId is the caller. Reply
     * {gifts: the gifts on offer}.
     */
    private JsonObject queryGiftList(JsonObject body, Session session) {
        if (body.has("fromUserId") && Store.num(body, "fromUserId") != session.userId) {
            return BackendServer.fail("不能查询其他用户的礼物");
        }
        JsonArray gifts = Store.array(store.filter("gifts", "status", "A"), "status", "color");
        JsonObject reply = BackendServer.ok();
        reply.add("gifts", gifts);
        return reply;
    }

    /**
     * The rule of a GIFT message (messageContent {giftId, greeting, targetId, targetName}): its gift is on offer.
     * The stored message then carries the gift (attribute1) and its target (tagId), which the rows read. Returns
     * the refusal, or null.
     */
    static String checkGiftMessage(Store store, JsonObject msg) {
        JsonObject content;
        try {
            content = JsonParser.parseString(Store.str(msg, "messageContent")).getAsJsonObject();
        } catch (RuntimeException e) {
            return "礼物消息内容有误";
        }
        JsonObject gift = store.find("gifts", "giftId", Store.num(content, "giftId"));
        if (gift == null || !"A".equals(Store.str(gift, "status"))) {
            return "礼物不存在或已下架";
        }
        msg.addProperty("attribute1", String.valueOf(Store.num(gift, "giftId")));
        msg.addProperty("tagId", String.valueOf(Store.num(content, "targetId")));
        return null;
    }

    /** GET /gift/&lt;giftId&gt;/thumb.png or /anim.gif: a picture of the gift's colour, else 404. */
    private HttpHandler pictures() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    String[] parts = ex.getRequestURI().getPath().substring("/gift/".length()).split("/");
                    JsonObject gift = null;
                    if (parts.length == 2 && parts[0].matches("\\d+")) {
                        gift = store.find("gifts", "giftId", Long.parseLong(parts[0]));
                    }
                    String format = parts.length == 2 && parts[1].equals("thumb.png") ? "png"
                            : parts.length == 2 && parts[1].equals("anim.gif") ? "gif" : null;
                    if (gift == null || format == null) {
                        ex.sendResponseHeaders(404, -1);
                        return;
                    }
                    int size = "png".equals(format) ? 60 : 200;
                    BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                    int rgb = Color.decode(Store.str(gift, "color")).getRGB();
                    for (int x = 0; x < size; x++) {
                        for (int y = 0; y < size; y++) {
                            img.setRGB(x, y, rgb);
                        }
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(img, format, out);
                    ex.getResponseHeaders().set("Content-Type", "image/" + format);
                    ex.sendResponseHeaders(200, out.size());
                    try (OutputStream os = ex.getResponseBody()) {
                        out.writeTo(os);
                    }
                } finally {
                    ex.close();
                }
            }
        };
    }
}
