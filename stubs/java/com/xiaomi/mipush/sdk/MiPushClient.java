// Stand-in for Xiaomi MiPush (not served; the push service is not rebuilt): registerPush
// generates a registration id (kept in the app's preferences) and, as the push service would,
// broadcasts the "register" command result to the app's PushMessageReceiver; alias, topic and
// pause calls are confirmed the same way. From registerPush, or getRegId of a registered app,
// until pausePush it also does the push service's work: a background thread fetches, about once
// a second, the pushes that the stand-in server keeps for the users that uploaded this
// registration id as their push token (POST /push/poll) and hands each to the app's
// PushMessageReceiver as a pass-through message, on the main thread. No notification is shown.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_PAUSE_PUSH = "pause-push";
    private static final String PREFS = "mipush_stub";
    private static final long POLL_INTERVAL_MS = 1000;
    /** The registration id whose pushes are fetched; a fetching thread ends when it changes. */
    private static volatile String fetching;

    public static String getRegId(Context context) {
        String regId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regid", null);
        fetch(context, regId);
        return regId;
    }

    public static void registerPush(Context context, String appId, String appKey) {
        String regId = UUID.randomUUID().toString().replace("-", "");
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regid", regId).apply();
        sendCommand(context, COMMAND_REGISTER, regId);
        fetch(context, regId);
    }

    public static void setAlias(Context context, String alias, String category) {
        sendCommand(context, COMMAND_SET_ALIAS, alias, category);
    }

    public static void subscribe(Context context, String topic, String category) {
        sendCommand(context, COMMAND_SUBSCRIBE_TOPIC, topic, category);
    }

    public static void pausePush(Context context, String category) {
        fetching = null;
        sendCommand(context, COMMAND_PAUSE_PUSH, category);
    }

    /** The stand-in shows no notifications, so there are none to clear. */
    public static void clearNotification(Context context) {
    }

    private static void sendCommand(Context context, String command, String... arguments) {
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, command)
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, new ArrayList<>(Arrays.asList(arguments)))
                .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L));
    }

    private static void fetch(Context context, final String regId) {
        if (regId == null || regId.equals(fetching)) {
            return;
        }
        fetching = regId;
        final Context app = context.getApplicationContext();
        int id = app.getResources().getIdentifier("server_address", "string", app.getPackageName());
        final String url = app.getString(id).replaceAll("/+$", "") + "/push/poll";
        final Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread("MiPush-service") {
            @Override
            public void run() {
                while (regId.equals(fetching)) {
                    try {
                        for (JsonElement push : poll(url, regId)) {
                            final Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                                    .setPackage(app.getPackageName())
                                    .putExtra(PushMessageReceiver.EXTRA_CONTENT, push.toString());
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    app.sendBroadcast(intent);
                                }
                            });
                        }
                    } catch (IOException | RuntimeException e) {
                        // The server is unreachable or answered no list for now: try again.
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** The pushes the server kept for a registration id; they are gone from the server then. */
    private static Iterable<JsonElement> poll(String url, String regId) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(("regid=" + URLEncoder.encode(regId, "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream(); Scanner reply = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return new JsonParser().parse(reply.next()).getAsJsonObject().get("data").getAsJsonArray();
            }
        } finally {
            conn.disconnect();
        }
    }
}
