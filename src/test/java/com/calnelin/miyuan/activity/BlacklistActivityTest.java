/*
 * Tests the blacklist from settings. A user is first blocked through a BlacklistAdd call, and the
 * test waits for its onSuccess. The settings screen's blacklist row then opens the list, where a
 * tap opens the blocked user's profile. The long-press menu reports that user and then removes
 * them, which empties the list. A freshly opened list shows its empty view.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.BlacklistAdd;

import org.junit.Test;

import standin.StandInServer;

public class BlacklistActivityTest extends AppTestCase {

    @Test
    public void settingsListTheBlockedToReportAndRemove() {
        logIn("13800000004");
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda
        // reads, since captured locals must be effectively final.
        boolean[] blocked = new boolean[1];
        new BlacklistAdd() {
            @Override
            public void onSuccess(Integer code) {
                blocked[0] = true;
            }
        }.addToBlacklist(10002);
        waitFor(() -> blocked[0]);

        SettingActivity settings = fromMeTab(R.id.setting_lay, SettingActivity.class);
        click(settings, R.id.blacklist_lay);
        BlacklistActivity blacklist = next(settings, BlacklistActivity.class);
        RecyclerView list = blacklist.findViewById(R.id.recyclerview);
        row(list, 0).performClick();
        assertEquals(10002, next(blacklist, ProfileActivity.class).getIntent().getIntExtra("user_id", 0));

        // In the long-press menu, item 1 leads to the report flow and item 2 to removal, as the
        // steps after each one check.
        row(list, 0).performLongClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        ProfileActivityTest.report(3);
        assertEquals("10002", StandInServer.records("report").get(0).get("uid").getAsString());

        row(list, 0).performLongClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 2, 2);
        waitFor(() -> string(R.string.cancel_success).equals(toast()));
        assertEquals(0, list.getAdapter().getItemCount());

        BlacklistActivity again = open(BlacklistActivity.class);
        waitFor(() -> again.findViewById(R.id.not_data).getVisibility() == View.VISIBLE);
    }
}
