/*
 * Handles a tap on a push notification by choosing a screen. When the app's process is running and
 * a logged-in user has a positive uid, it opens MainActivity on tab 2 and clears the existing
 * task. Otherwise it starts LauncherActivity, marked as coming from a notification message.
 */
package com.calnelin.miyuan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calnelin.miyuan.activity.LauncherActivity;
import com.calnelin.miyuan.activity.MainActivity;
import com.calnelin.miyuan.app.AppConfig;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppConfig.isProcessRunning(context, AppConfig.getPackageName()) && AppConfig.getUser() != null
                && AppConfig.getUser().uid > 0) {
            Intent mainIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because a receiver context has no activity task, and CLEAR_TASK
            // drops any activities already in that task so MainActivity becomes its root.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainIntent.putExtra("current_tab", 2);
            context.startActivity(mainIntent);
        } else {
            Intent launchIntent = new Intent(context, LauncherActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launchIntent.putExtra("is_notification_msg", true);
            context.startActivity(launchIntent);
        }
    }
}
