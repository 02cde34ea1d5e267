/*
 * Covers the "me" tab of the main screen, opened on tab index 3. The tests check the account's
 * name, the visibility of the VIP, recharge and ID card views, and the screen each entry starts.
 * StandInServer.setAccount changes fields of the account before logging in, which switches
 * recharge and ID card states. The last test changes the ID card status on the cached user and
 * notifies UserNotifier so the open tab refreshes.
 */
package com.calnelin.miyuan.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.AboutActivity;
import com.calnelin.miyuan.activity.FollowActivity;
import com.calnelin.miyuan.activity.MainActivity;
import com.calnelin.miyuan.activity.MemberCenterActivity;
import com.calnelin.miyuan.activity.MyBeansCoinActivity;
import com.calnelin.miyuan.activity.MyDatingActivity;
import com.calnelin.miyuan.activity.MyFlowersActivity;
import com.calnelin.miyuan.activity.MyProfileActivity;
import com.calnelin.miyuan.activity.PhotoViewActivity;
import com.calnelin.miyuan.activity.SettingActivity;
import com.calnelin.miyuan.activity.UploadIdCardActivity;
import com.calnelin.miyuan.activity.VisitorsActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.event.UserNotifier;

import org.junit.Test;

import standin.StandInServer;

public class PersonalFragmentTest extends AppTestCase {

    private static MainActivity openMe() {
        return open(MainActivity.class, new Intent().putExtra("current_tab", 3));
    }

    @Test
    public void theMeTabShowsTheUserAndEachEntryOpensItsScreen() {
        logIn("13800000004");
        MainActivity main = openMe();
        assertEquals("阿杰", text(main, R.id.user_name));
        // A default account is not a VIP, sees recharge, does not see the earning entry and has no
        // ID card status line.
        assertEquals(View.GONE, main.findViewById(R.id.vip_tag).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.recharge_lay).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.make_money_lay).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.id_card_success_text).getVisibility());

        // entries and screens are parallel arrays: the view at index i must start the activity
        // class at index i, so both must keep the same order and length, 11.
        int[] entries = {R.id.head_portrait_image, R.id.personal_lay, R.id.visitors_lay, R.id.vip_center_lay,
                R.id.my_beans_coin_lay, R.id.id_card_lay, R.id.support_lay, R.id.flower_lay, R.id.my_dating_lay,
                R.id.setting_lay, R.id.about_lay};
        Class<?>[] screens = {PhotoViewActivity.class, MyProfileActivity.class, VisitorsActivity.class,
                MemberCenterActivity.class, MyBeansCoinActivity.class, UploadIdCardActivity.class,
                FollowActivity.class, MyFlowersActivity.class, MyDatingActivity.class, SettingActivity.class,
                AboutActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(main, entries[i]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity started by its own click.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void inReviewRechargeIsHiddenAndAnIdCardUnderReviewShowsItsStatusAndOpensNothing() {
        // channelStatus 1 together with latestVCode equal to the app's version code hides
        // recharge; idCardStatus 1 means the ID card is under review.
        StandInServer.setAccount("13800000004", "channelStatus", 1);
        StandInServer.setAccount("13800000004", "latestVCode", AppConfig.getVersionCode());
        StandInServer.setAccount("13800000004", "idCardStatus", 1);
        logIn("13800000004");
        MainActivity main = openMe();
        assertEquals(View.GONE, main.findViewById(R.id.recharge_lay).getVisibility());
        assertEquals(string(R.string.authenticate_in), text(main, R.id.id_card_success_text));
        click(main, R.id.id_card_lay);
        // While the ID card is under review, its entry starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anIdCardTurnedDownAfterReviewShowsTheWayToUploadAgain() {
        StandInServer.setAccount("13800000004", "idCardStatus", 1);
        logIn("13800000004");
        MainActivity main = openMe();
        // Setting status 3 on the cached user and notifying listeners updates the open tab without
        // reopening it: the status line hides and the upload entry shows.
        AppConfig.getUser().idCardStatus = 3;
        UserNotifier.getInstance().notifyUserChanged(AppConfig.getUser());
        assertEquals(View.GONE, main.findViewById(R.id.id_card_success_text).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.id_card_personal_enter).getVisibility());
    }
}
