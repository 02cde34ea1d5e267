// Stand-in for QQ login (com.tencent.tauth; not served; the QQ app and its sign-in service are not
// rebuilt): login answers as the QQ app does once its user approves, with a generated
// access_token, expires_in and openid (the openid stays the same on this device, so the same QQ
// account comes back), posted to the main thread. onActivityResultData passes a result carried
// in an Intent (EXTRA_RESPONSE, JSON) through to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    public static final String EXTRA_RESPONSE = "key_response";
    private static final String PREFS = "qq_login_stub";
    private static final long EXPIRES_IN_SECONDS = 7776000;

    private final Context context;
    private String accessToken;
    private long expiresAt;

    private Tencent(Context context) {
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(context.getApplicationContext());
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        String openId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("openid",
                UUID.randomUUID().toString().replace("-", "").toUpperCase());
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("openid", openId).apply();
        accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        expiresAt = System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000;
        final JSONObject response = new JSONObject();
        try {
            response.put("access_token", accessToken);
            response.put("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
            response.put("openid", openId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (data == null || data.getStringExtra(EXTRA_RESPONSE) == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(data.getStringExtra(EXTRA_RESPONSE)));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
        return true;
    }
}
