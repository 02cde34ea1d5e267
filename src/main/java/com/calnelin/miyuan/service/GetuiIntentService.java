/*
 * Receives Getui push SDK events. The client id is treated as the push token and passed to the
 * PushTokenDispatcher callback, with 1 as the first argument. Message payloads are reported back
 * to the SDK and, when non-empty, forwarded to NotificationService with is_show_notification set
 * to true. Process id, online state and command results are only logged.
 */
package com.calnelin.miyuan.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.calnelin.miyuan.event.PushTokenDispatcher;

public class GetuiIntentService extends GTIntentService {
    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.d("GTIntentService", "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Log.e("GTIntentService", "onReceiveClientId -> clientid = " + clientId);
        PushTokenDispatcher.PushCallback callback = PushTokenDispatcher.getInstance().getCallback();
        if (callback != null) {
            callback.onPushTokenReceived(1, clientId);
        }
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        try {
            String taskId = msg.getTaskId();
            String messageId = msg.getMessageId();
            byte[] payload = msg.getPayload();
            // Feedback with code 90001 is sent before the payload is checked, so it goes out even
            // for a null or empty payload.
            PushManager.getInstance().sendFeedbackMessage(context, taskId, messageId, 90001);
            if (payload != null) {
                // Decodes with the platform default charset, which is UTF-8 on Android.
                String data = new String(payload);
                if (!TextUtils.isEmpty(data)) {
                    Intent intent = new Intent(context, NotificationService.class);
                    intent.putExtra("custom_push_msg", data);
                    intent.putExtra("is_show_notification", true);
                    context.startService(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.d("GTIntentService", "onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {
        Log.d("GTIntentService", "onReceiveCommandResult -> " + gtCmdMessage);
    }
}
