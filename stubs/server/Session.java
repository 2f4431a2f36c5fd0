// Stand-in of the app's backend: a login session (the vsessionid token of one user).
package server;

import java.util.Date;

public class Session {
    public final String id;
    public final long userId;
    public final Date expires;

    public Session(String id, long userId, Date expires) {
        this.id = id;
        this.userId = userId;
        this.expires = expires;
    }

    public boolean isExpired() {
        return expires.getTime() < System.currentTimeMillis();
    }
}
