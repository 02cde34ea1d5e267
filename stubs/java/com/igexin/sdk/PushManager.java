// Stand-in for the Getui push SDK (not served; the push service is not rebuilt): initialize
// starts the app's push service class and, once the app's GTIntentService subclass is registered
// too, hands that service a generated client id (kept in the app's preferences) as the push
// service would. Alias, tag and feedback calls are accepted. No message is ever pushed.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private static final String PREFS = "getui_push_stub";

    private boolean initialized;
    private Class<? extends GTIntentService> intentService;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> userServiceClass) {
        context.startService(new Intent(context, userServiceClass));
        initialized = true;
        deliverClientId(context);
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        intentService = serviceClass;
        deliverClientId(context);
    }

    public boolean bindAlias(Context context, String alias) {
        return true;
    }

    /** Returns 0, the code of success. */
    public int setTag(Context context, Tag[] tags, String sn) {
        return 0;
    }

    public void stopService(Context context) {
        initialized = false;
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return true;
    }

    private void deliverClientId(Context context) {
        if (!initialized || intentService == null) {
            return;
        }
        String clientId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("clientid",
                UUID.randomUUID().toString().replace("-", ""));
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("clientid", clientId).apply();
        context.startService(new Intent(context, intentService).setAction(GTIntentService.ACTION_CLIENT_ID)
                .putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
    }
}
