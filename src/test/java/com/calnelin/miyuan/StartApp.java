package com.calnelin.miyuan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnelin.miyuan.activity.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on this machine (README): `mvn -B test -Dtest=StartApp` starts LauncherActivity
 * as the launcher does, with the stand-in server running, and prints every screen it lands on.
 * With -Dstart.account=<phone> the account first logs in on the login screen (password
 * -Dstart.password, 123456 by default in the pom), so the start finds a stored session. The device
 * is where -Dstart.location=<latitude>,<longitude> says (DeviceLocation). Not part of `mvn test`.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() {
        String account = System.getProperty("start.account");
        if (account != null && !account.isEmpty()) {
            System.out.println("[start] logging in " + account + " on the login screen");
            logIn(account, System.getProperty("start.password"));
        }
        System.out.println("[start] the device is at " + DeviceLocation.position[0] + "," + DeviceLocation.position[1]);
        Activity screen = open(LauncherActivity.class);
        print(screen);
        for (int i = 0; i < 10; i++) {
            // A screen that starts nothing within five seconds is where the start ends.
            Intent next = null;
            for (long end = System.nanoTime() + 5_000_000_000L; next == null && System.nanoTime() < end; ) {
                pass(100);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                next = shadowOf(screen).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
            pass(500);
            print(screen);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("[screen] " + screen.getClass().getSimpleName() + ": "
                + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
