/*
 * Tests the phone-verification screen. It serves registering by default, and finding a password
 * when captcha_type is 1. Empty fields are refused by a toast, and so is an already registered
 * phone when registering or an unknown phone when finding a password. In each refused case
 * StandInServer records no SMS code. A wrong code gets the server's error toast and starts no next
 * screen. verifyPhone is the shared helper that other tests use to pass this screen with the real
 * code.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

import standin.StandInServer;

public class CaptchaRequestActivityTest extends AppTestCase {

    /** Asks for a code, types the one the SMS brought and submits it. */
    static void verifyPhone(CaptchaRequestActivity captcha, String phone) {
        type(captcha, R.id.phone_number, phone);
        click(captcha, R.id.get_code);
        waitFor(() -> string(R.string.phone_code_sent).equals(toast()));
        // The code is read from what StandInServer recorded for that phone, so the submit carries
        // exactly the code that was sent.
        type(captcha, R.id.phone_code, StandInServer.lastSmsCode(phone));
        click(captcha, R.id.submit);
    }

    @Test
    public void registeringRefusesEmptyFieldsATakenPhoneAndAWrongCode() {
        CaptchaRequestActivity captcha = open(CaptchaRequestActivity.class);
        click(captcha, R.id.get_code);
        assertEquals(string(R.string.input_phone_tips), toast());
        type(captcha, R.id.phone_number, "13800000001");
        click(captcha, R.id.submit);
        assertEquals(string(R.string.input_phone_code_tips), toast());
        click(captcha, R.id.get_code);
        waitFor(() -> string(R.string.phone_registered_tips).equals(toast()));
        // A null last code means the request was refused before any SMS was recorded.
        assertNull(StandInServer.lastSmsCode("13800000001"));

        type(captcha, R.id.phone_number, "13900000009");
        click(captcha, R.id.get_code);
        waitFor(() -> StandInServer.lastSmsCode("13900000009") != null);
        // The x prefix makes the submitted code wrong while it keeps the real digits.
        type(captcha, R.id.phone_code, "x" + StandInServer.lastSmsCode("13900000009"));
        click(captcha, R.id.submit);
        waitFor(() -> "验证码错误".equals(toast()));
        assertNull(shadowOf(captcha).getNextStartedActivity());
    }

    @Test
    public void findingAPasswordNeedsAKnownPhone() {
        Intent intent = new Intent().putExtra("captcha_type", 1);
        CaptchaRequestActivity captcha = open(CaptchaRequestActivity.class, intent);
        type(captcha, R.id.phone_number, "13900000009");
        click(captcha, R.id.get_code);
        waitFor(() -> string(R.string.phone_not_registered_tips).equals(toast()));
        assertNull(StandInServer.lastSmsCode("13900000009"));
    }
}
