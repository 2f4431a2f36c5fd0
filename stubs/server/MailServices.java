// Stand-in of the app's backend: the user's mailbox.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection "mails": one row per mail (mailId, toUserId, fromName, mailSubject, mailBodyHtml, receiveTime,
 * isRead "Y"/"N").
 */
public class MailServices {
    private final Store store;

    private MailServices(BackendServer server) {
        this.store = server.getStore();
    }

    static void register(BackendServer server) {
        final MailServices s = new MailServices(server);
        server.registerForUser("com.dorlaria.mail.svr.queryMails.biz.ext", s::queryMails);
    }

    /** Body {userId}; needs a session. Reply {mails: the caller's mails, newest first}. */
    private JsonObject queryMails(JsonObject body, Session session) {
        List<JsonObject> mine = new ArrayList<>(store.filter("mails", "toUserId", session.userId));
        // "yyyy-MM-dd HH:mm:ss" texts sort as their dates
        mine.sort((a, b) -> Store.str(b, "receiveTime").compareTo(Store.str(a, "receiveTime")));
        JsonArray mails = Store.array(mine, "toUserId");
        JsonObject reply = BackendServer.ok();
        reply.add("mails", mails);
        return reply;
    }
}
