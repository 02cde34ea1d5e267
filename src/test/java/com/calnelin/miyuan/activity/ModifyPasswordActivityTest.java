/*
 * Checks the password change from the settings screen. A valid change ends at LoginActivity with
 * the account filled in; there the old password is refused and the new one opens the main screen.
 * An empty or mismatched password is refused with a toast, and the screen is not left.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

public class ModifyPasswordActivityTest extends AppTestCase {

    @Test
    public void aChangedPasswordEndsAtLoginWhereOnlyTheNewOneWorks() {
        logIn("13800000004");
        SettingActivity settings = open(SettingActivity.class);
        click(settings, R.id.password_modify_lay);
        ModifyPasswordActivity modify = next(settings, ModifyPasswordActivity.class);
        type(modify, R.id.new_password, "654321");
        type(modify, R.id.re_password, "654321");
        click(modify, R.id.submit);
        // After submit the app goes to login, and the user must sign in again.
        LoginActivity login = waitForNext(modify, LoginActivity.class);
        assertEquals(string(R.string.update_password_success), toast());
        assertEquals("13800000004", text(login, R.id.login_account));
        type(login, R.id.login_password, PASSWORD);
        click(login, R.id.login_login);
        // PASSWORD, the old password, now gets the wrong-password answer.
        waitFor(() -> "密码错误".equals(toast()));
        type(login, R.id.login_password, "654321");
        click(login, R.id.login_login);
        waitForNext(login, MainActivity.class);
    }

    @Test
    public void theNewPasswordMustBeGivenAndRepeated() {
        logIn("13800000004");
        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
        // With both fields empty, the missing new password is reported.
        click(modify, R.id.submit);
        assertEquals(string(R.string.input_new_password_tips), toast());
        type(modify, R.id.new_password, "654321");
        type(modify, R.id.re_password, "654322");
        click(modify, R.id.submit);
        assertEquals(string(R.string.input_password_inconsistent_tips), toast());
        // A second passes, so any delayed navigation would show; no activity may have started.
        pass(1000);
        assertNull(shadowOf(modify).getNextStartedActivity());
    }
}
