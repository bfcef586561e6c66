/*
 * Sends every SDK HTTP POST: post queues execute on SdkHelper's worker pool, and execute rewrites
 * the URL through resolve, writes the protobuf body and hands the result to a ResponseCallback on
 * that worker thread. LogUtil's image download also uses resolve and readAll directly. When the
 * system property SERVER_PROPERTY is set, all of those URLs keep only their path and query and go
 * to that server instead.
 */
package com.bririvan.sdk.net;

import android.content.Context;

import com.bririvan.sdk.heartbeat.SdkHelper;
import com.bririvan.sdk.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * The SDK's one HTTP client: posts protobuf bytes on the worker pool and hands back the answer.
 */
public class NetworkClient {
    /**
     * Replaces scheme and host of every URL the SDK names, for example "http://127.0.0.1:8080".
     */
    public static final String SERVER_PROPERTY = "bririvan.sdk.server";
    public Context context;

    /**
     * Holder idiom: the single client is created the first time ClientHolder is touched.
     */
    public static class ClientHolder {
        public static final NetworkClient instance = new NetworkClient();
    }

    public void setContext(Context context) {
        // A null context leaves the stored one as it is, and the application context is kept
        // rather than the one passed in.
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public static String resolve(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        return server.replaceAll("/+$", "") + rest;
    }

    public void post(final String url, final byte[] body, final ResponseCallback callback) {
        SdkHelper.getWorkerExecutor().submit(() -> execute(url, body, callback));
    }

    /**
     * The whole body of an answer.
     */
    public static byte[] readAll(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
        }
        return buffer.toByteArray();
    }

    private void execute(String url, byte[] body, ResponseCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-protobuf");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Any status other than 200 is reported as a failure with that code, and the body is
            // not read.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                callback.onFailed(code, "HTTP " + code);
                return;
            }
            callback.onResponse(readAll(connection));
        } catch (Throwable e) {
            LogUtil.warn("网络请求异常 : " + url + " : " + e);
            callback.onFailed(-1, String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
