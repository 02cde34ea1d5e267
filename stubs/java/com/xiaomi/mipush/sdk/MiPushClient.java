// Stand-in for Xiaomi MiPush (not served; the push service is not rebuilt): registerPush
// generates a registration id (kept in the app's preferences) and, as the push service would,
// broadcasts the "register" command result to the app's PushMessageReceiver; alias, topic and
// pause calls are confirmed the same way. No message is ever pushed and no notification shown.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    public static final String COMMAND_PAUSE_PUSH = "pause-push";
    private static final String PREFS = "mipush_stub";

    public static String getRegId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regid", null);
    }

    public static void registerPush(Context context, String appId, String appKey) {
        String regId = UUID.randomUUID().toString().replace("-", "");
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regid", regId).apply();
        sendCommand(context, COMMAND_REGISTER, regId);
    }

    public static void setAlias(Context context, String alias, String category) {
        sendCommand(context, COMMAND_SET_ALIAS, alias, category);
    }

    public static void subscribe(Context context, String topic, String category) {
        sendCommand(context, COMMAND_SUBSCRIBE_TOPIC, topic, category);
    }

    public static void pausePush(Context context, String category) {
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
}
