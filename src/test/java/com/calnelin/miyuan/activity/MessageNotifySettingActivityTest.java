/*
 * Checks MessageNotifySettingActivity, opened from SettingActivity. The new-message switch
 * survives reopening and stops notifications. With details, sound and vibration off, a notice
 * shows only counts and has no sound or vibration. OtherDevice logs in as another account and
 * sends texts to uid 10004; the notification helpers come from IMessageHelperTest.
 */
package com.calnelin.miyuan.activity;

import static com.calnelin.miyuan.im.IMessageHelperTest.notifications;
import static com.calnelin.miyuan.im.IMessageHelperTest.noticeText;
import static com.calnelin.miyuan.im.IMessageHelperTest.noticeTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.support.v7.widget.SwitchCompat;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.OtherDevice;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;

import org.junit.Test;

public class MessageNotifySettingActivityTest extends AppTestCase {

    private static MessageNotifySettingActivity openFromSettings() {
        SettingActivity settings = open(SettingActivity.class);
        click(settings, R.id.message_notify_lay);
        return next(settings, MessageNotifySettingActivity.class);
    }

    /** A switch's own click toggles it; no click listener is set, so performClick answers false. */
    private static void toggle(MessageNotifySettingActivity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static boolean checked(MessageNotifySettingActivity screen, int id) {
        return ((SwitchCompat) screen.findViewById(id)).isChecked();
    }

    @Test
    public void switchingOffNewMessageNoticesIsKeptAndNoMessageNotifies() {
        logIn("13800000004");
        MessageNotifySettingActivity screen = openFromSettings();
        assertTrue(checked(screen, R.id.new_message_notice));
        toggle(screen, R.id.new_message_notice);
        // Finishing and reopening shows the switch state is stored, not just held by the view; the
        // detail switch stays on.
        screen.finish();
        screen = openFromSettings();
        assertFalse(checked(screen, R.id.new_message_notice));
        assertTrue(checked(screen, R.id.notice_message_info));

        OtherDevice peer = OtherDevice.logIn("13800000001");
        peer.sendText(10004, "在吗", peer.senderInfo());
        // The unread count proves the message arrived, so the empty notification list that follows
        // is due to the switch.
        waitFor(() -> MessageStore.getUnreadCount((int) ConversationDao.getIdBySessionId("10001")) == 1);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void withDetailsSoundAndVibrationOffANoticeShowsOnlyCounts() {
        logIn("13800000004");
        OtherDevice peer = OtherDevice.logIn("13800000001");
        peer.sendText(10004, "在吗", peer.senderInfo());
        // Before any switch changes, a notice has both sound and vibration.
        waitFor(() -> !notifications().isEmpty());
        Notification n = notifications().get(0);
        assertNotNull(n.sound);
        assertNotNull(n.vibrate);

        MessageNotifySettingActivity screen = openFromSettings();
        toggle(screen, R.id.notice_message_info);
        toggle(screen, R.id.voice);
        toggle(screen, R.id.shock);
        peer.sendText(10004, "人呢", peer.senderInfo());
        // The team's welcome message counts as well.
        waitFor(() -> noticeText(notifications().get(0)).equals("2 contacts sent you 3 messages"));
        n = notifications().get(0);
        // With details off, the title is the app name rather than a sender.
        assertEquals(string(R.string.app_name), noticeTitle(n));
        assertNull(n.sound);
        assertNull(n.vibrate);
    }
}
