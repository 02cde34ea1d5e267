// Stand-in for Tencent XG push (not served; the push service is not rebuilt): registration
// generates a device token (kept in the app's preferences) and reports it to the callback and,
// as the push service would, to the app's XGPushBaseReceiver by a broadcast; tag and unregister
// calls are confirmed the same way. No message is ever pushed.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
    private static final String PREFS = "xg_push_stub";

    public static void registerPush(final Context context, String account, final XGIOperateCallback callback) {
        final String token = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token",
                UUID.randomUUID().toString().replace("-", ""));
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("token", token).apply();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(token, 0);
            }
        });
        feedback(context, XGPushBaseReceiver.TYPE_REGISTER, token);
    }

    public static void setTag(Context context, String tagName) {
        feedback(context, XGPushBaseReceiver.TYPE_SET_TAG, tagName);
    }

    public static void unregisterPush(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("token").apply();
        feedback(context, XGPushBaseReceiver.TYPE_UNREGISTER, null);
    }

    private static void feedback(Context context, int type, String data) {
        context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_TYPE, type).putExtra(XGPushBaseReceiver.EXTRA_DATA, data));
    }
}
