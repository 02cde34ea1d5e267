package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

public class LauncherActivityTest extends AppTestCase {

    @Test
    public void withoutLoginTheSplashLeadsToTheEntrance() {
        LauncherActivity launcher = open(LauncherActivity.class);
        pass(1500);
        EntranceActivity entrance = next(launcher, EntranceActivity.class);
        click(entrance, R.id.login);
        next(entrance, LoginActivity.class);
    }

    @Test
    public void aStoredSessionIsVerifiedAndLeadsToTheMainScreen() {
        logIn("13800000004");
        LauncherActivity launcher = open(LauncherActivity.class);
        MainActivity main = waitForNext(launcher, MainActivity.class);
        assertEquals("13800000004", com.calnelin.miyuan.app.AppConfig.getUser().phone);
    }
}
