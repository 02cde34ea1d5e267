/*
 * Robolectric tests of asking another user for a date. Shared helpers open a profile and wait for
 * its nickname to load, drive the place picker and hand its result back, and tap items in list
 * dialogs. Each test logs in by phone number and fills the form. It then checks the toast, the
 * first request the server lists under "send" (via MyDatingActivityTest.datings), or the ranges of
 * the start-time picker. Those ranges depend on the current hour and the default time zone.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.BlacklistAdd;
import com.calnelin.miyuan.model.DatingApply;
import com.calnelin.miyuan.preference.DateUtil;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DatingApplyActivityTest extends AppTestCase {

    /** Opens the profile of uid as the logged-in user, once it has loaded. */
    static ProfileActivity profile(int uid, String nickname) {
        ProfileActivity profile = open(ProfileActivity.class, new Intent().putExtra("user_id", uid));
        // The nickname comes from an asynchronous load, so returning before it matches would hand
        // callers a profile whose buttons may not be set up yet.
        waitFor(() -> text(profile, R.id.nickname).equals(nickname));
        return profile;
    }

    /** Opens the place picker, taps a row of the places near the device and confirms. */
    static void pickPlace(DatingApplyActivity apply, int row) {
        click(apply, R.id.address_lay);
        ShareLocationActivity picker = next(apply, ShareLocationActivity.class);
        // Row indexes follow the order of the place list: row 0 has no name and is shown by its
        // street address, and row 1 is the named place near the device.
        row(picker.findViewById(R.id.place_list), row).performClick();
        // Confirming through the menu item must finish the picker; the assertion below proves the
        // result was set before the result is read.
        shadowOf(picker).clickMenuItem(R.id.ok);
        assertTrue(picker.isFinishing());
        // Feeds the picker's result code and intent into apply's result handling, as if the picker
        // had returned on its own, so the chosen place reaches the form.
        shadowOf(apply).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Clicks row item of the showing list dialog, passing the same value as position and id, which
     * is how the project and length dialogs report a choice.
     */
    static void choose(int item) {
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
    }

    @Test
    public void aManAsksAWomanOfHisCityForADate() {
        logIn("13800000004");
        ProfileActivity profile = profile(10001, "小雨");
        click(profile, R.id.dating);
        DatingApplyActivity apply = next(profile, DatingApplyActivity.class);
        click(apply, R.id.dating_project_lay);
        // Item 1 of the project list is sent as "Movie", and item 2 of the length list as a time
        // length of 3, as asserted below.
        choose(1);
        click(apply, R.id.time_length_lay);
        choose(2);
        // Row 1: 海岸城购物中心, where the device is.
        pickPlace(apply, 1);
        type(apply, R.id.leave_message, "周六一起看电影吧");
        click(apply, R.id.dating_apply);
        waitFor(apply::isFinishing);
        assertEquals(string(R.string.dating_apply_success), toast());

        // Index 0 is the newest sent request, which is the one just made.
        DatingApply sent = MyDatingActivityTest.datings("send").get(0);
        assertEquals(10001, sent.uid);
        assertEquals("Movie", sent.project);
        assertEquals(3, sent.timeLength);
        assertEquals("海岸城购物中心", sent.address);
        assertEquals(113.9365, sent.longitude, 1e-9);
        assertEquals("周六一起看电影吧", sent.leaveMessage);
        // No start time was picked, so the form's default is expected: tomorrow at 10:00 in the
        // device's local time.
        Calendar tomorrowAtTen = Calendar.getInstance();
        tomorrowAtTen.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(DateUtil.formatDate(tomorrowAtTen.getTime(), DateUtil.dateFormat) + " 10:00",
                DateUtil.formatDate(new Date(sent.datingTime), DateUtil.dateMinuteFormat));
    }

    @Test
    public void onlyTheOtherSexOfTheSameCityIsAsked() {
        logIn("13800000004");
        // The dating button is hidden on two of these profiles and shown on the third, so the
        // check runs before any click.
        assertEquals(View.GONE, profile(10005, "大伟").findViewById(R.id.dating).getVisibility());
        assertEquals(View.GONE, profile(10003, "安琪").findViewById(R.id.dating).getVisibility());
        assertEquals(View.VISIBLE, profile(10002, "晓晴").findViewById(R.id.dating).getVisibility());
    }

    @Test
    public void aDateNeedsAPlaceAndAnUnnamedPlaceGoesByItsAddress() {
        logIn("13800000004");
        DatingApplyActivity apply = open(DatingApplyActivity.class, new Intent().putExtra("user_id", 10001));
        // Submitting with no place picked is refused with the place tip, and nothing reaches the
        // server.
        click(apply, R.id.dating_apply);
        assertEquals(string(R.string.dating_location_sel_tips), toast());
        assertTrue(MyDatingActivityTest.datings("send").isEmpty());

        pickPlace(apply, 0);
        assertEquals("广东省深圳市南山区文心五路33号", text(apply, R.id.address));
    }

    @Test
    public void aRefusedRequestKeepsTheForm() {
        logIn("13800000001");
        // A one-element array lets the anonymous callback report completion to waitFor, since a
        // local captured by an inner class must be effectively final.
        boolean[] blocked = {false};
        new BlacklistAdd() {
            @Override
            public void onSuccess(Integer code) {
                blocked[0] = true;
            }
        }.addToBlacklist(10004);
        waitFor(() -> blocked[0]);

        // The applicant is now on the other account's blacklist, so the server rejects the
        // request; the activity keeps its form open instead of finishing.
        logIn("13800000004");
        DatingApplyActivity apply = open(DatingApplyActivity.class, new Intent().putExtra("user_id", 10001));
        pickPlace(apply, 1);
        click(apply, R.id.dating_apply);
        waitFor(() -> "对方已将你拉黑".equals(toast()));
        assertFalse(apply.isFinishing());
    }

    @Test
    public void theStartTimeIsAHalfHourOfTheNextSevenDays() {
        logIn("13800000004");
        DatingApplyActivity apply = open(DatingApplyActivity.class, new Intent().putExtra("user_id", 10001));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        click(apply, R.id.start_time_lay);
        AlertDialog picker = (AlertDialog) dialog();
        // The first slot offered today is two hours after the current hour, so from 22:00 on no
        // slot is left today (22 + 2 = 24).
        if (hour >= 22) {
            // Today has no slot left: the next six days are offered.
            assertEquals(5, ((NumberPicker) picker.findViewById(R.id.date_picker)).getMaxValue());
            return;
        }
        NumberPicker dates = picker.findViewById(R.id.date_picker);
        NumberPicker times = picker.findViewById(R.id.time_picker);
        // A maximum of 6 means seven days, with index 0 being today.
        assertEquals(6, dates.getMaxValue());
        assertEquals(String.format("%02d:00", hour + 2), times.getDisplayedValues()[0]);
        dates.setValue(2);
        // NumberPicker.setValue does not notify the change listener, so the activity's callback is
        // called directly to rebuild the time slots for a later day.
        apply.onValueChange(dates, 0, 2);
        assertEquals("00:00", times.getDisplayedValues()[0]);
        // Later days offer the whole day in half hours: 48 slots, indexes 0 to 47, starting at
        // 00:00.
        assertEquals(47, times.getMaxValue());
        // Slot 29 is 29 × 30 = 870 minutes after midnight, which is 14:30, the time checked below.
        times.setValue(29);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(10);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(DateUtil.formatDate(day.getTime(), DateUtil.dateFormat) + " 14:30", text(apply, R.id.start_time));
    }

    @Test
    public void lateInTheEveningTheNextSixDaysAreOffered() {
        logIn("13800000004");
        DatingApplyActivity apply = open(DatingApplyActivity.class, new Intent().putExtra("user_id", 10001));
        TimeZone zone = TimeZone.getDefault();
        // The phone is in a zone where it is now 22 o'clock.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a GMT offset that makes the local hour 22. For example, utcHour 14 gives (22 − 14
        // + 36) % 24 − 12 = 8, and 14 + 8 = 22. utcHour 3 gives −5, which is 22 on the day before.
        // Adding 36 keeps the dividend positive, and the result stays between −12 and 11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", (22 - utcHour + 36) % 24 - 12)));
        try {
            click(apply, R.id.start_time_lay);
            AlertDialog picker = (AlertDialog) dialog();
            // Six days (indexes 0 to 5) and the full 48 half-hour slots, because today is dropped
            // and the first day offered starts at midnight.
            assertEquals(5, ((NumberPicker) picker.findViewById(R.id.date_picker)).getMaxValue());
            assertEquals(47, ((NumberPicker) picker.findViewById(R.id.time_picker)).getMaxValue());
        } finally {
            // Restores the zone so later tests in the same JVM see the real local time.
            TimeZone.setDefault(zone);
        }
    }
}
