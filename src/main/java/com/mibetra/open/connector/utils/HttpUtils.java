package com.mibetra.open.connector.utils;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static HTTP helpers on one shared client. A request that fails is logged and gives null, so
 * callers check the response before reading it and hand it back to close().
 */
public class HttpUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    private static final CloseableHttpClient client = HttpClients.createDefault();

    public static CloseableHttpResponse httpGet(String url) {
        return execute(new HttpGet(url));
    }

    /**
     * Sends jsonBody as UTF-8 application/json, with each of the given headers.
     */
    public static CloseableHttpResponse httpPost(String url, String jsonBody, Map<String, String> headers) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(jsonBody, ContentType.APPLICATION_JSON));
        headers.forEach(post::setHeader);
        return execute(post);
    }

    private static CloseableHttpResponse execute(HttpUriRequest request) {
        try {
            return client.execute(request);
        } catch (IOException e) {
            log.error("Error requesting {}", request.getURI(), e);
            return null;
        }
    }

    /**
     * Takes null, and only logs a failure to close.
     */
    public static void close(CloseableHttpResponse response) {
        if (response == null) return;
        try {
            response.close();
        } catch (IOException e) {
            log.warn("Error closing response", e);
        }
    }
}
