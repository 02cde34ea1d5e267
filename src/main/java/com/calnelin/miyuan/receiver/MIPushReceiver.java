/*
 * Bridges Xiaomi push callbacks into the app. A successful register command can be reported
 * through either of the two result callbacks; in both cases the first command argument is passed
 * as the token to the callback held by PushTokenDispatcher, with 2 as the first argument. Message
 * content from a shown notification or from a pass-through message goes to NotificationService in
 * the custom_push_msg extra, and the two paths differ only in the is_show_notification flag. A
 * notification click is relayed as an explicit broadcast to NotificationReceiver, which chooses
 * the screen to open.
 */
package com.calnelin.miyuan.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.calnelin.miyuan.event.PushTokenDispatcher;
import com.calnelin.miyuan.service.NotificationService;

import java.util.List;

public class MIPushReceiver extends PushMessageReceiver {
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        try {
            String command = message.getCommand();
            List<String> arguments = message.getCommandArguments();
            String token = null;
            // The token stays null when the SDK supplies no arguments, and the callback is still
            // invoked with that null if the command is register and the result code is 0.
            if (arguments != null && arguments.size() > 0) {
                token = arguments.get(0);
            }
            if (MiPushClient.COMMAND_REGISTER.equals(command)) {
                if (message.getResultCode() == 0L) {
                    PushTokenDispatcher.PushCallback callback = PushTokenDispatcher.getInstance().getCallback();
                    if (callback != null) {
                        callback.onPushTokenReceived(2, token);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        try {
            String command = message.getCommand();
            List<String> arguments = message.getCommandArguments();
            String token = null, alias = null;
            if (arguments != null && arguments.size() > 0) {
                token = arguments.get(0);
            }
            if (arguments != null && arguments.size() > 1) {
                alias = arguments.get(1);
            }
            // This is the same register check as in onReceiveRegisterResult, so if the SDK reports
            // the register result through both callbacks, the token is delivered twice.
            if (MiPushClient.COMMAND_REGISTER.equals(command)) {
                if (message.getResultCode() == 0L) {
                    PushTokenDispatcher.PushCallback callback = PushTokenDispatcher.getInstance().getCallback();
                    if (callback != null) {
                        callback.onPushTokenReceived(2, token);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        String data = message.getContent();
        if (!TextUtils.isEmpty(data)) {
            Intent intent = new Intent(context, NotificationService.class);
            intent.putExtra("custom_push_msg", data);
            // With false, NotificationService still saves the message and queues any media, but it
            // never calls its own notification display for it.
            intent.putExtra("is_show_notification", false);
            context.startService(intent);
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        // The broadcast carries no extras, so NotificationReceiver picks the target screen only
        // from process and login state.
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        String data = message.getContent();
        if (!TextUtils.isEmpty(data)) {
            Intent intent = new Intent(context, NotificationService.class);
            intent.putExtra("custom_push_msg", data);
            intent.putExtra("is_show_notification", true);
            context.startService(intent);
        }
    }
}
