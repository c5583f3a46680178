package com.mibetra.open.connector.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signatures that DingTalk checks on sns calls.
 */
public class SignatureUtils {

    /**
     * HmacSHA256 of the timestamp's decimal text keyed with appSecret, Base64-encoded, then
     * URL-encoded, because callers put it into the query string as it is.
     */
    public static String snsInfoSignature(String appSecret, Long timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8));
            return URLEncoder.encode(Base64.getEncoder().encodeToString(signature), "UTF-8");
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException("Error signing timestamp", e);
        }
    }
}
