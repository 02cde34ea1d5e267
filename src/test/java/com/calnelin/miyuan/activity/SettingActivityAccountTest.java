/*
 * Tests the two account rows of the settings screen, driving each flow through real clicks and
 * checking both the screen and the records StandInServer keeps. The binding test logs in through
 * the QQ button, binds a phone on the captcha screen, and hands that screen's result back to the
 * settings by hand. The quit test opens the settings twice and picks a different entry of the quit
 * dialog each time, so the second pass starts from the state the first one left.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.preference.PreferenceHelper;

import org.junit.Test;

import standin.StandInServer;

/** The account rows of the settings: the phone binding and quitting. */
public class SettingActivityAccountTest extends AppTestCase {

    @Test
    public void anAccountWithoutPhoneBindsOneAndThenSeesIt() {
        // This login goes through the QQ button, which yields an account with no phone, so the
        // status row first reads as unbound.
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.qq_login);
        waitFor(AppConfig::isLoggedIn);
        SettingActivity settings = open(SettingActivity.class);
        assertEquals(string(R.string.unbind), text(settings, R.id.phone_bind_status));
        click(settings, R.id.phone_bind_lay);
        // The request is only peeked, not taken, so it stays queued for next() and is kept here to
        // pair the result with later.
        Intent request = shadowOf(settings).peekNextStartedActivity();
        CaptchaRequestActivity captcha = next(settings, CaptchaRequestActivity.class);
        CaptchaRequestActivityTest.verifyPhone(captcha, "13900000002");
        waitFor(captcha::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(captcha).getResultCode());
        // Robolectric does not pass a finished activity's result back to its caller, so the result
        // is fed into the settings' onActivityResult by hand, with the request peeked above.
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(string(R.string.bind_success), text(settings, R.id.phone_bind_status));
        // The server stored the number on the logged-in account, whose uid is read back from
        // AppConfig.
        assertEquals("13900000002", StandInServer.user(AppConfig.getUser().uid).get("phone").getAsString());

        // With a phone now bound, the same row opens the binding info screen instead of the
        // captcha screen.
        click(settings, R.id.phone_bind_lay);
        BindPhoneInfoActivity info = next(settings, BindPhoneInfoActivity.class);
        assertEquals("13900000002", text(info, R.id.phone_number));
    }

    @Test
    public void quitExitsTheAppOrLogsOutToLogin() {
        logIn("13800000004");
        SettingActivity settings = open(SettingActivity.class);
        click(settings, R.id.quit_lay);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        assertTrue(settings.isFinishing());
        assertTrue(AppConfig.isLoggedIn());

        settings = open(SettingActivity.class);
        click(settings, R.id.quit_lay);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        waitForNext(settings, LoginActivity.class);
        assertTrue(settings.isFinishing());
        assertFalse(AppConfig.isLoggedIn());
        assertFalse(PreferenceHelper.isLogin(settings));
        // AppConfig.getUser() is still read here for the uid after logging out.
        assertFalse(StandInServer.user(AppConfig.getUser().uid).get("isOnline").getAsBoolean());
    }
}
