/*
 * Drives the message tab of the main screen, opened on tab index 2, and checks the conversation
 * list rows and the unread badge on that tab. One test has a second logged-in device send a
 * message while the screen is open. The other test writes 100 messages straight into MessageStore
 * before the screen opens. Both tests then check how the rows and the badge follow from those
 * messages and from long clicks.
 */
package com.calnelin.miyuan.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.OtherDevice;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.MainActivity;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.im.model.IMessage;

import org.junit.Test;

public class ConversationFragmentTest extends AppTestCase {

    /**
     * Reads the text of the view with this id inside a list row; the cast fails with
     * ClassCastException if that view is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The unread badge on the message tab. */
    private static TextView tabBadge(MainActivity main) {
        // Child tab view 2 is the third tab, the same index that openMessages passes as
        // current_tab, so this badge belongs to the message tab.
        return ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2)
                .findViewById(R.id.unread_message_num);
    }

    private static MainActivity openMessages() {
        return open(MainActivity.class, new Intent().putExtra("current_tab", 2));
    }

    @Test
    public void theTeamConversationAndAReceivedMessageShowUnreadBadgesAndARowIsDeleted() {
        logIn("13800000004");
        MainActivity main = openMessages();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        View team = row(list, 0);
        assertEquals(string(R.string.team), text(team, R.id.title));
        assertEquals(string(R.string.team_init_msg), text(team, R.id.content));
        // The team conversation starts with one unread message, so its row and the tab badge both
        // read 1.
        assertEquals("1", text(team, R.id.un_read_number));
        assertEquals("1", tabBadge(main).getText().toString());

        OtherDevice peer = OtherDevice.logIn("13800000002");
        peer.sendText(10004, "你好", peer.senderInfo());
        // The message arrives asynchronously, so the test polls until the list grows from 1 to 2
        // rows; the new conversation then sits at row 0.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        View received = row(list, 0);
        assertEquals("晓晴", text(received, R.id.title));
        assertEquals("你好", text(received, R.id.content));
        assertEquals("1", text(received, R.id.un_read_number));
        // The tab badge totals the rows' unread counts: 1 for the team plus 1 for the received
        // message makes 2.
        assertEquals("2", tabBadge(main).getText().toString());

        received.performLongClick();
        AlertDialog delete = (AlertDialog) dialog();
        // Item 0 of the long-press dialog is the delete choice; pass(100) lets pending work run
        // before the rows are counted.
        delete.getListView().performItemClick(null, 0, 0);
        pass(100);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(string(R.string.team), text(row(list, 0), R.id.title));
        // With the received conversation gone, only the team's single unread message remains in
        // the badge.
        assertEquals("1", tabBadge(main).getText().toString());
    }

    @Test
    public void aSenderWithoutContactIsFetchedCountsAbove99ShowAs99PlusAndTheTeamRowStays() {
        logIn("13800000004");
        long start = System.currentTimeMillis();
        // Saves 100 messages from sender 10002 in session 10002, m0 to m99, with times one
        // millisecond apart so their order is fixed.
        for (int i = 0; i < 100; i++) {
            IMessage m = new IMessage();
            m.msgId = "m" + i;
            m.sender = m.sessionId = "10002";
            m.content = "m" + i;
            m.createTime = m.serverTime = start + i;
            MessageStore.saveMessage(m, true);
        }
        MainActivity main = openMessages();
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // No contact for 10002 exists locally, so the title shows the nickname only after the
        // sender's profile has been fetched.
        waitFor(() -> text(row(list, 0), R.id.title).equals("晓晴"));
        // 100 unread messages exceed 99, so the row shows "99+"; the badge total of 100 + 1 = 101
        // is capped the same way.
        assertEquals("99+", text(row(list, 0), R.id.un_read_number));
        assertEquals("99+", tabBadge(main).getText().toString());

        // The team row now sits at row 1; its long click is not handled and opens no delete
        // dialog, so both rows remain.
        assertFalse(row(list, 1).performLongClick());
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
