/*
 * Checks the main screen. It shows four titled tabs, uploads the push tokens, and fills the price,
 * flower and sticker caches. The current_tab extra, a later intent and the back key each select a
 * tab. An avatar that failed its review is asked for once per process. Each test logs in through
 * AppTestCase, opens MainActivity, and checks the tab host, the dialog, AppConfig or what
 * StandInServer stored.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.StickerPackDao;
import com.calnelin.miyuan.service.GetuiIntentService;
import com.google.gson.JsonObject;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

public class MainActivityTest extends AppTestCase {

    @Test
    public void theMainScreenShowsFourTabsFillsItsCachesAndUploadsThePushTokens() {
        // The four caches are cleared first, so the sizes waited for below can only come from the
        // main screen filling them again.
        AppConfig.getMemberPrices().clear();
        AppConfig.getMemberPriceList().clear();
        AppConfig.getBeansCoinPrices().clear();
        AppConfig.getFlowers().clear();
        logIn("13800000004");
        MainActivity main = open(MainActivity.class);
        TabWidget tabs = ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget();
        int[] titles = {R.string.tab_encounters, R.string.tab_discover, R.string.tab_message, R.string.tab_persona};
        // One tab per title, in order; the tab_item text of each tab view must match its title.
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(string(titles[i]), ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tab_item)).getText().toString());
        }

        // The Getui stand-in hands its client id to the app's intent service, which the system runs.
        String clientId = null;
        Intent service;
        // Drains every service the application started. Robolectric only records started services,
        // so the GetuiIntentService intent is run here by building the service and sending it a
        // start command, and its client id is kept.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(GetuiIntentService.class.getName())) {
                clientId = service.getStringExtra("clientid");
                Robolectric.buildService(GetuiIntentService.class, service).create().startCommand(0, 1);
            }
        }
        int uid = AppConfig.getUser().uid;
        // Waits until both the getui and xgpush tokens are stored; mipush is read right after
        // without a wait of its own.
        waitFor(() -> StandInServer.user(uid).has("getui") && StandInServer.user(uid).has("xgpush"));
        JsonObject stored = StandInServer.user(uid);
        assertEquals(clientId, stored.get("getui").getAsString());
        assertEquals(MiPushClient.getRegId(main), stored.get("mipush").getAsString());

        // Each cache must reach its expected size and the sticker packs must be loaded before the
        // first pack's name is checked.
        waitFor(() -> AppConfig.getMemberPrices().size() == 3 && AppConfig.getMemberPriceList().size() == 2
                && AppConfig.getBeansCoinPrices().size() == 3 && AppConfig.getFlowers().size() == 3
                && StickerPackDao.getAll() != null);
        assertEquals("萌兔", StickerPackDao.getAll().get(0).name);
    }

    @Test
    public void theCurrentTabExtraPicksTheTabANewIntentMovesItAndBackReturnsToTheFirst() {
        logIn("13800000004");
        // setup takes the activity through create, start and resume with current_tab 2 in its
        // intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("current_tab", 2)).setup();
        MainActivity main = controller.get();
        FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals(2, tabs.getCurrentTab());
        // newIntent delivers a second intent to the same instance, which moves it to tab 3.
        controller.newIntent(new Intent().putExtra("current_tab", 3));
        assertEquals(3, tabs.getCurrentTab());
        // Back on a tab other than the first goes to tab 0 and leaves the activity running.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, tabs.getCurrentTab());
        assertFalse(main.isFinishing());
    }

    @Test
    public void anAvatarThatFailedItsReviewIsAskedForOnceAProcess() {
        // The avatar status is set on the server account before login, so the logged-in user
        // carries it.
        StandInServer.setAccount("13800000004", "avatarStatus", 2);
        AppConfig.setVisible(true);
        logIn("13800000004");
        MainActivity main = open(MainActivity.class);
        assertEquals(string(R.string.face_check_tips), dialogMessage());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(10);
        next(main, SettingPersonalInfoActivity.class);

        // ShadowDialog.reset clears the recorded dialog; a null dialog after the second open shows
        // the screen did not ask again in this process.
        ShadowDialog.reset();
        open(MainActivity.class);
        assertNull(dialog());
    }
}
