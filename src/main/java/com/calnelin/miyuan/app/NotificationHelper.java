/*
 * Posts a single message notification for an incoming IMessage. getInstance captures AppConfig's
 * context on its first call, so AppConfig.setContext must have run before it. buildNotification
 * clears what is shown, then picks title and text from preferences and unread counts from
 * ConversationDao. showNotification posts the result under a fixed id, and AppConfig.logout calls
 * cancelNotifications.
 */
package com.calnelin.miyuan.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.receiver.NotificationReceiver;

public class NotificationHelper {
    /**
     * Static and set only by the constructor, so it keeps the context from the first getInstance
     * call for the life of the process.
     */
    public static Context appContext;
    public static NotificationHelper instance;

    private NotificationHelper(Context context) {
        appContext = context;
    }

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper(AppConfig.getContext());
        }

        return instance;
    }

    /**
     * 显示通知
     */
    public void showNotification(IMessage message) {
        try {
            Notification notification = buildNotification(message);
            if (notification != null) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // Fixed id 0, so each new notification replaces the previous one instead of
                // stacking.
                notificationManager.notify(0, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 构建通知
     */
    public Notification buildNotification(IMessage message) {
        // A null message yields null, which showNotification treats as nothing to post.
        if (message == null) {
            return null;
        }

        // Clears every shown notification, including the MiPush client's, before building, even if
        // posting later fails.
        cancelNotifications();

        String title;
        String text;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        int totalUnread = ConversationDao.getTotalUnread();
        // With message details enabled, the title is the sender's nickname (or the app name when
        // it is empty) and the text depends on msgType. Otherwise a generic text is formatted from
        // the unread count and the total unread count.
        if (PreferenceHelper.isNoticeMessageInfo(appContext)) {
            title = TextUtils.isEmpty(message.nickname) ?
                    appContext.getResources().getString(R.string.app_name) : message.nickname;
            text = getNotificationText(message);
        } else {
            int unread = ConversationDao.getUnreadCount();
            title = appContext.getResources().getString(R.string.app_name);
            text = String.format(appContext.getResources().getString(R.string.notification_tips),
                    unread, totalUnread);
        }

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        if (PreferenceHelper.isNoticeShock(appContext)) {
            builder.setVibrate(new long[] {300, 100, 300, 100});
        }

        if (PreferenceHelper.isNoticeVoice(appContext)) {
            builder.setSound(Uri.parse("android.resource://" + AppConfig.getPackageName() + "/" + R.raw.new_message));
        }

        // Both modes show the total unread count as the notification number.
        builder.setNumber(totalUnread);

        builder.setWhen(System.currentTimeMillis());

        Intent intent = new Intent(appContext, NotificationReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one broadcast PendingIntent, so a tap
        // reaches NotificationReceiver with a plain intent that carries no message data.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

    /**
     * 取消所有通知
     */
    public void cancelNotifications() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
        notificationManager.cancelAll();
        com.xiaomi.mipush.sdk.MiPushClient.clearNotification(appContext);
    }

    /**
     * Types 0 and 8 build a sentence around the nickname, "sent you a message" and "sent you a
     * date request". Types 1 to 4 use placeholder string resources, and any other type gives an
     * empty text.
     */
    public final String getNotificationText(IMessage message) {
        String text = "";
        if (message.msgType == 0) {
            text = message.nickname + "给你发了一条消息";
        } else if (message.msgType == 2) {
            text = appContext.getResources().getString(R.string.voice_symbol);
        } else if (message.msgType == 1) {
            text = appContext.getResources().getString(R.string.image_symbol);
        } else if (message.msgType == 3) {
            text = appContext.getResources().getString(R.string.location_symbol);
        } else if (message.msgType == 4) {
            text = appContext.getResources().getString(R.string.sticker_symbol);
        } else if (message.msgType == 8) {
            text = message.nickname + "向你发起了一个约会申请";
        }
        return text;
    }
}
