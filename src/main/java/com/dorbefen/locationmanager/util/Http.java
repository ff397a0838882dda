/*
 * Sends one POST per call with a UTF-8 body and 30 s connect and read timeouts, and returns the
 * status code. isSuccess decides whether that code counts as success. The connection is
 * disconnected on every path, including when an exception is thrown.
 */
package com.dorbefen.locationmanager.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a body to a url; what sync and uploadLog send with.
 */
public class Http {
    /**
     * Returns the response code.
     */
    public static int post(String url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            } finally {
                // The body stream is closed before the response code is read.
                out.close();
            }
            // HttpURLConnection returns 4xx and 5xx codes here without throwing, so callers check
            // them with isSuccess.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    public static boolean isSuccess(int status) {
        // 200 and 299 pass; 300 and 500 fail.
        return status >= 200 && status < 300;
    }
}
