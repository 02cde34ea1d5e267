/*
 * Tests the screen that edits the personal info. The first test goes from the profile to the edit
 * form, changes the nickname, job, tags and birthday, submits, and checks the server record of uid
 * 10004, the account of 13800000004, and the profile screen still open beneath. The second checks
 * that a blank nickname is refused before anything is sent.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.DatePickerDialog;
import android.content.DialogInterface;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.preference.DateUtil;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Date;

import standin.StandInServer;

public class SettingPersonalInfoActivityTest extends AppTestCase {

    @Test
    public void editedInfoIsStoredAndMyProfileShowsIt() {
        logIn("13800000004");
        MyProfileActivity profile = open(MyProfileActivity.class);
        click(profile, R.id.edit_user_info);
        SettingPersonalInfoActivity edit = next(profile, SettingPersonalInfoActivity.class);
        // The form opens already filled with the account's stored nickname.
        assertEquals("阿杰", text(edit, R.id.nickname));
        type(edit, R.id.nickname, "阿杰杰");
        type(edit, R.id.job, "设计");
        // The tags mix a full-width comma, an ASCII comma and a trailing ", "; the stored array at
        // the end holds exactly two tags, so both kinds of comma split, spaces are trimmed and the
        // empty tail is dropped.
        type(edit, R.id.personality_tag, "幽默，安静, ");
        click(edit, R.id.birthday);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePicker months count from 0, so 4 is May: 1990, 4, 6 shows as 1990-05-06.
        picker.updateDate(1990, 4, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the picked date time to be written into the field before it is read.
        pass(100);
        assertEquals("1990-05-06", text(edit, R.id.birthday));
        click(edit, R.id.submit);
        waitFor(edit::isFinishing);
        assertEquals(string(R.string.modify_success), toast());

        JsonObject stored = StandInServer.user(10004);
        assertEquals("阿杰杰", stored.get("nickname").getAsString());
        assertEquals("设计", stored.get("jobs").getAsString());
        assertEquals("[\"幽默\",\"安静\"]", stored.get("personalityTag").toString());
        // The birthday is stored as epoch milliseconds; formatting it back with the app's own
        // dateFormat compares the day, whatever the time of day.
        assertEquals("1990-05-06", DateUtil.formatDate(new Date(stored.get("birthday").getAsLong()), DateUtil.dateFormat));
        // The profile screen under the form shows the new values once the edit finishes, without
        // being opened again.
        assertEquals("阿杰杰", text(profile, R.id.nickname));
        assertEquals("设计", text(profile, R.id.job));
    }

    @Test
    public void anEmptyNicknameIsRefused() {
        logIn("13800000004");
        SettingPersonalInfoActivity edit = open(SettingPersonalInfoActivity.class);
        // A single space counts as empty, so the nickname is trimmed before the check; the screen
        // shows the tip and stays open.
        type(edit, R.id.nickname, " ");
        click(edit, R.id.submit);
        assertEquals(string(R.string.input_nickname_tips), toast());
        assertFalse(edit.isFinishing());
    }
}
