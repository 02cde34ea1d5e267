/*
 * Drives the launcher screen through each way it can end: no stored login, a stored session the
 * server accepts, a frozen account, and a session the server no longer knows, plus the activation
 * report made only on the first launch. Each test opens LauncherActivity with the AppTestCase
 * helpers and follows it to the next started activity. StandInServer sets up accounts and sessions
 * and records what the app sent.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.app.AppConfig;

import org.junit.Test;

import java.io.IOException;

import standin.StandInServer;

public class LauncherActivityTest extends AppTestCase {

    @Test
    public void withoutLoginTheSplashLeadsToTheEntrance() {
        LauncherActivity launcher = open(LauncherActivity.class);
        // Lets 1500 ms pass so the launcher has moved on before next reads the activity it
        // started.
        pass(1500);
        EntranceActivity entrance = next(launcher, EntranceActivity.class);
        click(entrance, R.id.login);
        next(entrance, LoginActivity.class);
    }

    @Test
    public void aStoredSessionIsVerifiedAndLeadsToTheMainScreen() {
        logIn("13800000004");
        LauncherActivity launcher = open(LauncherActivity.class);
        // The stored session has to be checked with the server first, so this waits for the next
        // activity instead of letting a fixed time pass.
        waitForNext(launcher, MainActivity.class);
        assertEquals("13800000004", AppConfig.getUser().phone);
    }

    @Test
    public void activationIsReportedOnTheFirstLaunchOnly() {
        open(LauncherActivity.class);
        // Waits until exactly one activation record has arrived; the second launch must add none,
        // so the count is still 1 at the end.
        waitFor(() -> StandInServer.records("activation").size() == 1);
        LauncherActivity again = open(LauncherActivity.class);
        pass(1500);
        next(again, EntranceActivity.class);
        assertEquals(1, StandInServer.records("activation").size());
    }

    @Test
    public void aFrozenAccountGetsTheDialogThenTheEntrance() {
        logIn("13800000004");
        StandInServer.freeze("13800000004");
        LauncherActivity launcher = open(LauncherActivity.class);
        waitFor(() -> dialog() instanceof AlertDialog);
        assertEquals(string(R.string.account_freeze_tips), dialogMessage());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(1500);
        next(launcher, EntranceActivity.class);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsLeadsToLogin() throws IOException {
        logIn("13800000004");
        // The server restarts and forgets its sessions.
        StandInServer.start(Uri.parse(string(R.string.server_address)).getPort());
        LauncherActivity launcher = open(LauncherActivity.class);
        waitForNext(launcher, LoginActivity.class);
        // This toast is what the app shows when the server rejects the stored session.
        assertEquals("请先登录", toast());
    }
}
