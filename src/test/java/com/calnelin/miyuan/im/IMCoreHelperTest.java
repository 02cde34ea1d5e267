/*
 * Checks that an IM login of the same account on another device signs this device out and sends it
 * back to the launcher. Before each test, clearing the static sInstance field of IMCoreHelper by
 * reflection makes the next access build a new helper, as in a new process.
 */
package com.calnelin.miyuan.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.app.AlertDialog;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.OtherDevice;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.LauncherActivity;
import com.calnelin.miyuan.activity.LoginActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.yuntongxun.ecsdk.ECDevice;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

public class IMCoreHelperTest extends AppTestCase {

    /** A new app process: the IM state of the launches of earlier tests is gone. */
    @Before
    public void freshProcess() throws ReflectiveOperationException {
        // Reflection on the private static field; setting it to null drops the instance that
        // earlier tests left behind.
        Field instance = IMCoreHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void loggingInOnAnotherDeviceSignsThisOneOutAndRestartsTheApp() {
        LoginActivity login = logIn("13800000004");
        // The second login only displaces this device after this device's IM connection is up.
        waitFor(() -> IMCoreHelper.getConnectState() == ECDevice.ECConnectState.CONNECT_SUCCESS);
        OtherDevice other = OtherDevice.logIn("13800000004");
        // The other device logs into IM as user 10004 with the sig and timestamp returned by its
        // own login.
        other.call("/im/login", OtherDevice.form("userid", "10004", "sig", other.user.get("imSig").getAsString(),
                "timestamp", other.user.get("imTimestamp").getAsString()));
        waitFor(() -> dialog() instanceof AlertDialog);
        assertEquals(string(R.string.offline_message_tips), dialogMessage());
        // The offline dialog appears after the local login state has already been cleared.
        assertFalse(AppConfig.isLoggedIn());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button restarts the app, and pass(0) runs pending work before the launcher
        // is expected.
        pass(0);
        next(login, LauncherActivity.class);
    }
}
