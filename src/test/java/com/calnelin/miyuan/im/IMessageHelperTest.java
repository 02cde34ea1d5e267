/*
 * Checks end to end that a text message sent from another logged-in account reaches the logged-in
 * user: it is stored in its conversation, counted as unread and notified, unless the chat with its
 * sender is open. Each test logs in as the recipient, has an OtherDevice send to it, and polls
 * with waitFor until the delivery shows. The static notification helpers are also used by the push
 * receiver tests.
 */
package com.calnelin.miyuan.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.OtherDevice;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.ChatActivity;
import com.calnelin.miyuan.dao.DatabaseManager;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class IMessageHelperTest extends AppTestCase {

    /** The notifications the app shows now. */
    public static List<Notification> notifications() {
        // Robolectric's shadow of the system notification manager lists what the app has posted in
        // this test.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    public static String noticeTitle(Notification n) {
        // Throws a NullPointerException if the notification has no title extra, so callers wait
        // for a notification to exist before reading it.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    public static String noticeText(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aMessageFromAnotherAccountIsStoredAndNotified() {
        logIn("13800000004");
        OtherDevice peer = OtherDevice.logIn("13800000001");
        peer.sendText(10004, "今晚有空吗", peer.senderInfo());
        waitFor(() -> !notifications().isEmpty());
        Notification n = notifications().get(0);
        assertEquals("小雨", noticeTitle(n));
        assertEquals("小雨给你发了一条消息", noticeText(n));
        // The conversation is found by the sender's user id used as a session id; one unseen
        // message gives an unread count of 1.
        int conversation = (int) ConversationDao.getIdBySessionId("10001");
        assertEquals(1, MessageStore.getUnreadCount(conversation));
        assertEquals("今晚有空吗", MessageStore.queryMessages(conversation, 20, 0).get(0).content);
    }

    @Test
    public void theOpenChatShowsItsSendersMessagesWithoutNotifyingButOthersNotify() {
        logIn("13800000004");
        OtherDevice peer = OtherDevice.logIn("13800000001");
        // Opening the chat with user 10001, the sender, makes that sender's messages appear as
        // rows and stay read instead of being notified.
        ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("user_id", 10001).putExtra("nickname", "小雨"));
        RecyclerView rows = chat.findViewById(R.id.swiperefresh).findViewById(R.id.recyclerview);
        peer.sendText(10004, "在吗", peer.senderInfo());
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertTrue(notifications().isEmpty());
        assertEquals(0, MessageStore.getUnreadCount((int) ConversationDao.getIdBySessionId("10001")));

        // The second sender is not the open chat's partner, so only its message is notified and
        // the open chat keeps its single row.
        OtherDevice other = OtherDevice.logIn("13800000002");
        other.sendText(10004, "你好", other.senderInfo());
        waitFor(() -> !notifications().isEmpty());
        assertEquals("晓晴", noticeTitle(notifications().get(0)));
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void theMessagesStayReadableAfterTheStoresAreClosed() {
        logIn("13800000004");
        OtherDevice peer = OtherDevice.logIn("13800000001");
        peer.sendText(10004, "在吗", peer.senderInfo());
        waitFor(() -> !notifications().isEmpty());
        // The query after closing must still return the stored message, so the store has to reopen
        // its database when it is used again.
        DatabaseManager.closeAll();
        assertEquals("在吗", MessageStore.queryMessages((int) ConversationDao.getIdBySessionId("10001"), 20, 0).get(0).content);
    }
}
