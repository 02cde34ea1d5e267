package com.calnelin.miyuan.receiver;

import static com.calnelin.miyuan.im.IMessageHelperTest.noticeText;
import static com.calnelin.miyuan.im.IMessageHelperTest.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TabHost;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.activity.ChatActivity;
import com.calnelin.miyuan.activity.LauncherActivity;
import com.calnelin.miyuan.activity.MainActivity;
import com.calnelin.miyuan.api.OssDownloadTask;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.network.OssConfig;
import com.calnelin.miyuan.service.GetuiIntentService;
import com.calnelin.miyuan.service.NotificationService;
import com.igexin.sdk.GTIntentService;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.StandInServer;

public class MIPushReceiverTest extends AppTestCase {

    /** A message of 小雨 (10001) as the backend pushes it, sent ageMillis ago, with more JSON fields. */
    public static String payload(String msgId, int msgType, long ageMillis, String fields) {
        // fields is spliced in just before the closing brace, so it must be empty or start with a
        // comma. For example, payload("p1", 0, 0, ",\"content\":\"周末见\"") ends in
        // ...,"nickname":"小雨"},"content":"周末见"}. serverTime is now minus ageMillis, so 60000 dates
        // the message one minute back.
        return "{\"msgId\":\"" + msgId + "\",\"sender\":\"10001\",\"msgType\":" + msgType + ",\"serverTime\":"
                + (System.currentTimeMillis() - ageMillis)
                + ",\"sendUser\":{\"uid\":10001,\"sex\":0,\"nickname\":\"小雨\"}" + fields + "}";
    }

    /**
     * The backend pushes a message to the logged-in user of an app started from the launcher; the
     * MiPush stand-in fetches it for the token the app uploaded and hands it to the app's receiver.
     */
    public static void push(String payload) {
        // The push is addressed by the logged-in user's uid, so logIn has to run before this.
        StandInServer.push(AppConfig.getUser().uid, payload);
        runNotificationService();
    }

    /** The MiPush service hands a pass-through message (or a shown one) to the app's receiver. */
    public static void push(String payload, boolean shownByMiPush) {
        Application app = RuntimeEnvironment.getApplication();
        // shownByMiPush picks ACTION_MESSAGE_ARRIVED, for a message MiPush has already shown, over
        // ACTION_RECEIVE_MESSAGE for a pass-through one. setPackage limits the broadcast to this
        // app's receivers.
        app.sendBroadcast(new Intent(shownByMiPush ? PushMessageReceiver.ACTION_MESSAGE_ARRIVED
                : PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_CONTENT, payload));
        runNotificationService();
    }

    /** Runs the service that the app started for a push, as the system does (past the push SDKs' own). */
    public static void runNotificationService() {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda hand back the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] service = new Intent[1];
        // getNextStartedService removes each intent it returns, so intents for other services,
        // such as the push SDKs' own, are consumed and skipped until NotificationService's turns
        // up.
        waitFor(() -> (service[0] = shadowOf(app).getNextStartedService()) != null
                && service[0].getComponent().getClassName().equals(NotificationService.class.getName()));
        // Robolectric does not run started services by itself, so the service is built with the
        // found intent, created and given one start command (flags 0, startId 1).
        Robolectric.buildService(NotificationService.class, service[0]).create().startCommand(0, 1);
    }

    private static int unread() {
        // This is the unread count of the conversation with 10001, the sender that every payload
        // names.
        return MessageStore.getUnreadCount((int) ConversationDao.getIdBySessionId("10001"));
    }

    @Test
    public void aPushedMessageIsStoredAndNotifiedAndItsTapOpensTheMessagesTab() throws Exception {
        logIn("13800000004");
        startFromLauncher();
        push(payload("p1", 0, 0, ",\"content\":\"周末见\""));
        assertEquals(1, unread());
        assertEquals("小雨给你发了一条消息", noticeText(notifications().get(0)));

        // After the tap's PendingIntent is sent and pass(0) runs, the next started activity is
        // taken. MainActivity is built from it and must show its third tab (index 2).
        notifications().get(0).contentIntent.send();
        pass(0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals(2, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
    }

    @Test
    public void aPushIsStoredOnceAndNotifiedOnlyWhenNewNotShownAndNotFromTheOpenChat() {
        logIn("13800000004");
        // Four pushes leave three stored messages and no notification. "shown" was already shown
        // by MiPush. The first "old" is a minute old, and its repeat with the same msgId is not
        // stored again. "chatting" arrives while the chat with its sender is open.
        push(payload("shown", 0, 0, ""), true);
        push(payload("old", 0, 60000, ""), false);
        push(payload("old", 0, 0, ""), false);
        assertTrue(notifications().isEmpty());
        open(ChatActivity.class, new Intent().putExtra("user_id", 10001));
        push(payload("chatting", 0, 0, ""), false);
        assertTrue(notifications().isEmpty());
        assertEquals(3, MessageStore.queryMessages((int) ConversationDao.getIdBySessionId("10001"), 20, 0).size());
    }

    @Test
    public void thePictureOfAPushIsFetchedFromOss() {
        logIn("13800000004");
        // The picture is downloaded through the app's OSS client, so the test waits until that
        // client exists.
        waitFor(() -> MyApplication.getInstance().ossClient != null);
        // msgType 1 with fileUrl and image size is a picture. Its stored localPath must end in
        // .png, and the file gets its bytes later, hence the second wait.
        push(payload("img", 1, 0, ",\"fileUrl\":\"sticker/2/1.png\",\"imgW\":120,\"imgH\":120"), false);
        String path = MessageStore.queryMessages((int) ConversationDao.getIdBySessionId("10001"), 20, 0).get(0).localPath;
        assertTrue(path.endsWith(".png"));
        waitFor(() -> new File(path).length() > 0);
    }

    @Test
    public void aPictureThatCannotBeSavedIsReported() {
        logIn("13800000004");
        waitFor(() -> MyApplication.getInstance().ossClient != null);
        IMessage msg = new IMessage();
        // The path lies under a "gone" folder that the test does not create, so saving the
        // download is expected to fail and report through onError.
        msg.localPath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone/1.png").getPath();
        IMessage[] failed = {null};
        new OssDownloadTask() {
            @Override
            public void onError(IMessage message) {
                failed[0] = message;
            }
        }.downloadFile(OssConfig.bucketName, "sticker/2/1.png", msg);
        // The check is by identity: onError must receive the very message object passed to
        // downloadFile.
        waitFor(() -> failed[0] == msg);
    }

    @Test
    public void getuiAndXgHandTheirPayloadsToTheSameService() {
        logIn("13800000004");
        Application app = RuntimeEnvironment.getApplication();
        // Getui hands the payload over as bytes in EXTRA_PAYLOAD, and XG as a string in a
        // broadcast. Their distinct msgIds "g" and "x" make both count, so the unread count is 2.
        Robolectric.buildService(GetuiIntentService.class, new Intent(GTIntentService.ACTION_MESSAGE_DATA)
                .putExtra(GTIntentService.EXTRA_PAYLOAD, payload("g", 0, 0, "").getBytes())).create().startCommand(0, 1);
        runNotificationService();
        app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
                .putExtra(XGPushBaseReceiver.EXTRA_CONTENT, payload("x", 0, 0, "")));
        runNotificationService();
        assertEquals(2, unread());
    }

    @Test
    public void aTapWithNobodyLoggedInStartsTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // Nobody logs in here. EXTRA_CLICKED marks the broadcast as a tapped notification, which
        // must start LauncherActivity with is_notification_msg set to true.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_CONTENT, payload("t", 0, 0, ""))
                .putExtra(PushMessageReceiver.EXTRA_CLICKED, true));
        pass(0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("is_notification_msg", false));
    }
}
