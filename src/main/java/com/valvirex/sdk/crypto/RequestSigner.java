/*
 * Builds a request signature: sign splits the URL into path and query parameters, then
 * buildCanonicalString joins the device code, the path after apiBaseUrl, the sorted query and a
 * body line with newlines. hmacSha256 then keys HMAC-SHA256 with the app secret. sign maps spaces
 * to '+', URL-encodes the result and returns null if any step throws.
 */
package com.valvirex.sdk.crypto;

import android.log.L;
import android.util.Log;

import com.valvirex.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名生成类
 */

public class RequestSigner {
    // set dev mode, true in dev, false in produce
    // 设置开发模式，true为开发模式，false为线上模式
    private static boolean devMode = true;
    /**
     * Read once when the instance is created, so setDevMode only affects signers created
     * afterwards; buildCanonicalString cuts exactly this many leading characters, so signed URLs
     * must start with this base.
     */
    private String apiBaseUrl = devMode ? "https://dev.api.example/api/rest/external/v3/" : "https://cloud.api.example/api/rest/external/v3/";
    private String logTag = RequestSigner.class.getSimpleName();

    public static void setDevMode(boolean dev) {
        devMode = dev;
    }

    /**
     * For deviceCode D, URL base+'users/1' and params {b=2, a=x y}, the lines are D, users/1,
     * a=x+y&b=2 and the body line; keys stay unencoded, values go through URLEncoder.
     */
    protected String buildCanonicalString(String url, Map<String, String> params, String body, String deviceCode) throws Exception {
        StringBuffer canonicalStringBuffer = new StringBuffer(deviceCode);

        canonicalStringBuffer.append("\n");

        canonicalStringBuffer.append(url.substring(apiBaseUrl.length()));//去掉协议，域名部分

        // 排序queryString中的值
        canonicalStringBuffer.append("\n");
        // Sorting keys makes ?b=2&a=1 and ?a=1&b=2 produce the same string.
        List<String> keysList = new ArrayList<String>(params.keySet());
        Collections.sort(keysList);
        for (String key : keysList) {
            canonicalStringBuffer.append(key);
            canonicalStringBuffer.append("=");
            try {
                canonicalStringBuffer.append(URLEncoder.encode(params.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
            }
            canonicalStringBuffer.append("&");
        }
        // Drops the trailing '&'. With no params the query line stays empty.
        if (!keysList.isEmpty()) {
            canonicalStringBuffer.deleteCharAt(canonicalStringBuffer.length() - 1);
        }

        // body, at most its first 100 bytes
        canonicalStringBuffer.append("\n");
        // The body is measured in UTF-8 bytes, so the cap below counts bytes, not characters; a
        // null body throws here and sign returns null.
        byte[] bodyArray = body.getBytes("utf-8");

        if (bodyArray.length == 0) {
            canonicalStringBuffer.append(Base64Utils.decodeOrDefault(BodyEncoder.encode(""), ""));
        } else {
            byte[] bodyArrayToSign = null;
            // A 250-byte body contributes only bytes 0 to 99; a 60-byte body is used whole.
            if (bodyArray.length > 100) {
                bodyArrayToSign = Arrays.copyOf(bodyArray, 100);
            } else {
                bodyArrayToSign = bodyArray;
            }
            // The encoder's output is Base64-decoded back into UTF-8 text; if that fails the body
            // line is empty.
            String afterEncode = Base64Utils.decodeOrDefault(BodyEncoder.encode(bodyArrayToSign), "");
            Log.i(logTag, "body is " + afterEncode);
            canonicalStringBuffer.append(afterEncode);
        }
        return canonicalStringBuffer.toString();
    }

    /**
     * Returns the 32-byte MAC passed through the project's Base64 helper; any failure is rethrown
     * as SignatureException carrying the cause's message.
     */
    private String hmacSha256(String plaintext, String key) throws SignatureException {

        //要使用的散列算法
        String HMAC_SHA512 = "HmacSHA256";
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF8"), HMAC_SHA512);
            Mac mac = Mac.getInstance(HMAC_SHA512);
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(plaintext.getBytes("UTF8"));
            byte[] hexArray = rawHmac;
            return new String(Base64.encode(hexArray, 2), "UTF8");

        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }

    public String sign(String body, String deviceCode, String appSecret, String url) {
        Map<String, String> query = new HashMap<String, String>();
        int paramsStartIndex;
        try {
            // With no '?' the index becomes the URL length, so the path is the whole URL and no
            // parameters are parsed.
            paramsStartIndex = url.indexOf("?");
            if (paramsStartIndex < 0) {
                paramsStartIndex = url.length();
            }
            // Every pair must contain '=', otherwise kv[1] throws and sign returns null. Without
            // '?' the query is empty. Duplicate keys keep the last value.
            String[] params = paramsStartIndex < url.length() ? url.substring(paramsStartIndex + 1).split("&") : new String[0];
            for (String param : params) {
                // Limit -1 keeps trailing empty strings, so 'a=' yields key a with an empty value.
                String[] kv = param.split("=", -1);
                query.put(kv[0], kv[1]);
            }
        } catch (Exception e) {
            L.e(logTag, e.toString());
            return null;
        }

        // 构造待签名参数
        String canonicalString = "";
        try {
            canonicalString = buildCanonicalString(url.substring(0, paramsStartIndex), query, body, deviceCode);
        } catch (Exception e) {
            L.e(logTag, e.toString());
            return null;
        }
        L.i(logTag, canonicalString);

        // 调用加密方法
        String signature = null;
        try {
            signature = hmacSha256(canonicalString, appSecret);
            Log.i(logTag, signature);
            // URL encoding then turns every '+' into %2B, so the value can go into a query string
            // unchanged.
            signature = signature.replace(" ", "+");
            Log.i(logTag, "after replace signature = " + signature);
            signature = java.net.URLEncoder.encode(signature, "utf-8");
        } catch (Exception e) {
            L.e(logTag, e.toString());
            return null;
        }
        return signature;
    }

}
