/*
 * Tests resetting a forgotten password. The flow runs from the login screen through phone
 * verification to the new-password form and back to login, where a success toast shows. Logging in
 * with the new password then proves the server changed it.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

public class NewPasswordSettingActivityTest extends AppTestCase {

    @Test
    public void aForgottenPasswordIsResetWithAnSmsCodeAndTheNewOneLogsIn() {
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.login_foget_pwd);
        CaptchaRequestActivity captcha = next(login, CaptchaRequestActivity.class);
        CaptchaRequestActivityTest.verifyPhone(captcha, "13800000004");
        // Verification completes asynchronously, so the test waits for the next screen rather than
        // reading it at once.
        NewPasswordSettingActivity reset = waitForNext(captcha, NewPasswordSettingActivity.class);
        type(reset, R.id.new_password, "654321");
        type(reset, R.id.re_password, "654321");
        click(reset, R.id.submit);
        waitForNext(reset, LoginActivity.class);
        assertEquals(string(R.string.update_password_success), toast());
        // The explicit password overrides the default one `logIn` would use, so success means the
        // reset reached the server.
        logIn("13800000004", "654321");
    }
}
