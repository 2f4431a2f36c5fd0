package com.valvirex.sdk.crypto;

import java.nio.charset.StandardCharsets;

/**
 * A request body as Base64 (UTF-8 for text), the form RequestSigner decodes before signing.
 */
public class BodyEncoder {
    public static String encode(String body) {
        return encode(body.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] body) {
        return java.util.Base64.getEncoder().encodeToString(body);
    }
}
