/*
 * Wraps a raw caller uri and splits the number out of it.
 */
package com.valvirex.module.call.data;

/**
 * A caller's uri, "<number>@<domain>" or a bare number.
 */
public class RemoteUri {
    private final String uri;

    public RemoteUri(String uri) {
        this.uri = uri;
    }

    public String getNumber() {
        if (uri == null) return null;
        int at = uri.indexOf('@');
        // Cuts at the first '@': "1001@d" gives "1001", "1001" stays as it is, and "@d" gives an
        // empty string.
        return at < 0 ? uri : uri.substring(0, at);
    }

    @Override
    public String toString() {
        return String.valueOf(uri);
    }
}
