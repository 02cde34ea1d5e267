/*
 * Tests another user's profile screen. It checks the fields it shows and the masked contact
 * number, and that dating and address show only for the same city. It also covers the missing-user
 * cases, follow toggling and reporting, and blocking with the blacklist screen. `openProfile`
 * waits until the profile has loaded. `report` answers the report dialog and waits for both a new
 * server record and the success toast. Server effects are read through `StandInServer`'s user data
 * and request records.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

import standin.StandInServer;

public class ProfileActivityTest extends AppTestCase {

    static ProfileActivity openProfile(int uid) {
        ProfileActivity profile = open(ProfileActivity.class, new Intent().putExtra("user_id", uid));
        // The nickname is filled only after the server answers, so an empty nickname means the
        // profile is still loading.
        waitFor(() -> !text(profile, R.id.nickname).isEmpty());
        return profile;
    }

    /** The text of a FancyButton. */
    static String buttonText(Activity activity, int id) {
        // The label is read from the button's first child, which must be a `TextView`.
        return ((TextView) ((ViewGroup) activity.findViewById(id)).getChildAt(0)).getText().toString();
    }

    static void clickButton(DialogInterface dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
    }

    /** Reports the user shown with the reason at row, or with the one checked at first (-1). */
    static void report(int row) {
        AlertDialog dialog = (AlertDialog) dialog();
        // With -1 no item is clicked, so the dialog's default reason is sent. The test below
        // expects that to be reason 0.
        if (row >= 0) {
            dialog.getListView().performItemClick(null, row, row);
        }
        // The record count is taken first so the wait can detect the one new report.
        int reports = StandInServer.records("report").size();
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> StandInServer.records("report").size() > reports);
        waitFor(() -> string(R.string.report_success).equals(toast()));
    }

    @Test
    public void showsTheUserAndRecordsTheVisit() {
        logIn("13800000004");
        ProfileActivity profile = openProfile(10001);
        assertEquals("小雨", text(profile, R.id.bar_nickname));
        assertEquals("设计师", text(profile, R.id.job));
        assertEquals("广东省深圳市", text(profile, R.id.hometown));
        assertEquals(string(R.string.support), buttonText(profile, R.id.support));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.dating).getVisibility());
        // Her contact details are for members: a non-member gets them masked.
        assertEquals("138********", text(profile, R.id.phone_number));
        // Same city and a distance: the address near the user comes from the places around.
        waitFor(() -> !text(profile, R.id.address).isEmpty());
        // The visit is recorded on the server: user 10001's unread visitor count rises to 1.
        waitFor(() -> StandInServer.user(10001).get("visitorsUnreadNum").getAsInt() == 1);
    }

    @Test
    public void datingAndTheAddressNeedTheSameCity() {
        logIn("13800000004");
        // User 10003 is in another city, so both the dating button and the address are hidden.
        ProfileActivity beijing = openProfile(10003);
        assertEquals(View.GONE, beijing.findViewById(R.id.dating).getVisibility());
        assertEquals(View.GONE, beijing.findViewById(R.id.address_lay).getVisibility());
        // User 10005 shares the city but is of the same sex. Dating is hidden, while the address
        // still shows.
        ProfileActivity sameSex = openProfile(10005);
        assertEquals(View.GONE, sameSex.findViewById(R.id.dating).getVisibility());
        assertEquals(View.VISIBLE, sameSex.findViewById(R.id.address_lay).getVisibility());
    }

    @Test
    public void aMissingOrUnknownUserIsReported() {
        logIn("13800000004");
        open(ProfileActivity.class);
        // Without a `user_id` extra the error toast shows at once, with no server call.
        assertEquals(string(R.string.user_id_error), toast());
        open(ProfileActivity.class, new Intent().putExtra("user_id", 99999));
        // An unknown id gets the server's own message, which arrives asynchronously.
        waitFor(() -> "用户不存在".equals(toast()));
    }

    @Test
    public void followTogglesOnTheServer() {
        logIn("13800000004");
        ProfileActivity profile = openProfile(10001);
        click(profile, R.id.support);
        waitFor(() -> string(R.string.follow_success).equals(toast()));
        assertEquals(string(R.string.cancle_support), buttonText(profile, R.id.support));

        // A fresh screen shows the followed state, so the follow was stored on the server and not
        // only in the button.
        ProfileActivity again = openProfile(10001);
        assertEquals(string(R.string.cancle_support), buttonText(again, R.id.support));
        click(again, R.id.support);
        waitFor(() -> string(R.string.follow_cancle).equals(toast()));
        assertEquals(string(R.string.support), buttonText(again, R.id.support));
        assertEquals(string(R.string.support), buttonText(openProfile(10001), R.id.support));
    }

    @Test
    public void followingOneselfIsRefusedAndChangesNothing() {
        logIn("13800000004");
        ProfileActivity own = openProfile(10004);
        // On one's own profile the phone number is shown in full.
        assertEquals("13800000004", text(own, R.id.phone_number));
        click(own, R.id.support);
        // The server refuses the follow, and the button keeps its original label.
        waitFor(() -> "不能对自己操作".equals(toast()));
        assertEquals(string(R.string.support), buttonText(own, R.id.support));
    }

    @Test
    public void reportSendsTheChosenReason() {
        logIn("13800000004");
        ProfileActivity profile = openProfile(10001);
        shadowOf(profile).clickMenuItem(R.id.report);
        report(-1);
        shadowOf(profile).clickMenuItem(R.id.report);
        // Two reports: the first with the default reason, the second with reason 2 from the list.
        report(2);
        List<JsonObject> reports = StandInServer.records("report");
        String[] reasons = profile.getResources().getStringArray(R.array.report_abuse);
        assertEquals(reasons[0], reports.get(0).get("content").getAsString());
        assertEquals(reasons[2], reports.get(1).get("content").getAsString());
        // `uid` is checked as a string and `from` as an int, matching the types in the recorded
        // request.
        assertEquals("10001", reports.get(1).get("uid").getAsString());
        assertEquals(10004, reports.get(1).get("from").getAsInt());
    }

    @Test
    public void blockAddsTheUserToTheBlacklist() {
        logIn("13800000004");
        ProfileActivity profile = openProfile(10001);
        shadowOf(profile).clickMenuItem(R.id.black);
        assertEquals(string(R.string.black_people_tips), dialogMessage());
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> string(R.string.add_blacklist_success).equals(toast()));

        BlacklistActivity blacklist = open(BlacklistActivity.class);
        View row = row(blacklist.findViewById(R.id.recyclerview), 0);
        assertEquals("小雨", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
        // The blacklist holds exactly one row: the blocked user.
        assertEquals(1, ((RecyclerView) blacklist.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void reportAndBlockDoNothingWithoutALoadedProfile() {
        logIn("13800000004");
        ProfileActivity profile = open(ProfileActivity.class, new Intent().putExtra("user_id", 99999));
        waitFor(() -> "用户不存在".equals(toast()));
        shadowOf(profile).clickMenuItem(R.id.report);
        // Both dialogs are confirmed while no profile is loaded.
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(profile).clickMenuItem(R.id.black);
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The test lets 500 ms pass so any stray request would have reached the server before the
        // checks.
        pass(500);
        assertEquals(0, StandInServer.records("report").size());
        // The toast is still the not-found message, so neither confirmation showed a toast of its
        // own.
        assertEquals("用户不存在", toast());
    }
}
