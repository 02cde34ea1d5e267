// Part of the stand-in for the Yuntongxun ECSDK (IM): HTTP calls to the stand-in server's IM
// relay, whose address is the app's string resource "server_address".
package com.yuntongxun.ecsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class Relay {
    /** Error code reported when the relay cannot be reached or gives no readable answer. */
    static final int NETWORK_ERROR = -1;

    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Sends, uploads and downloads run here one after another, in call order. */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ECSDK-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static String server;

    private Relay() {
    }

    static void init(Context context) {
        int id = context.getResources().getIdentifier("server_address", "string", context.getPackageName());
        server = context.getString(id).replaceAll("/+$", "");
    }

    static String url(String path) {
        return server + path;
    }

    /** Sends a request and returns the reply's envelope ({"code","msg","data"}). */
    static JsonObject call(String method, String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            return new JsonParser().parse(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            conn.disconnect();
        }
    }

    static JsonObject postForm(String path, String... keysAndValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) {
                form.append('&');
            }
            form.append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(keysAndValues[i + 1]), "UTF-8"));
        }
        return call("POST", path, "application/x-www-form-urlencoded; charset=utf-8",
                form.toString().getBytes(StandardCharsets.UTF_8));
    }

    static byte[] get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
