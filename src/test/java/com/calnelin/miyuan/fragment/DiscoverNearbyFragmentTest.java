/*
 * Covers the nearby page inside the discover tab of the main screen, opened on tab index 1.
 * discoverPage finds a page fragment in the discover tab's child fragments, and discoverList takes
 * that page's list; DiscoverPicturesFragmentTest reuses both helpers. The tests check four things:
 * that a pull after the device's location is stored orders users by distance, that the pages come
 * back after the screen is recreated on another tab, that an unreachable server still ends the
 * loading spinner, and that scrolling to the end of a 20-user page loads the next page.
 */
package com.calnelin.miyuan.fragment;

import static com.calnelin.miyuan.fragment.EncountersFragmentTest.rows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.OtherDevice;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.MainActivity;
import com.calnelin.miyuan.activity.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Arrays;

import standin.StandInServer;

public class DiscoverNearbyFragmentTest extends AppTestCase {

    /** A page of the discover tab. */
    static <T extends Fragment> T discoverPage(MainActivity main, Class<T> page) {
        // The discover tab fragment is looked up by its tab label string used as its tag; its
        // pages live in that fragment's child fragment manager.
        Fragment discover = main.getSupportFragmentManager().findFragmentByTag(string(R.string.tab_discover));
        for (Fragment fragment : discover.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return page.cast(fragment);
            }
        }
        // Reached when no child fragment is of the requested class, for example before the pages
        // have been attached.
        throw new AssertionError("no " + page.getSimpleName());
    }

    /** The list of a page of the discover tab. */
    static RecyclerView discoverList(MainActivity main, Class<? extends Fragment> page) {
        return discoverPage(main, page).getView().findViewById(R.id.recyclerview);
    }

    @Test
    public void nearbyUsersComeNearestToTheDeviceFirstAndOpenTheirProfiles() {
        logIn("13800000004");
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 1));
        RecyclerView list = discoverList(main, DiscoverNearbyFragment.class);
        // The first load, made before the device's location is stored, lists the five seed users.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        // Once the device's fix (at 海岸城购物中心) is stored, a pull lists them around it.
        waitFor(() -> StandInServer.user(10004).get("latitude").getAsDouble() == 22.5175);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) list.getParent();
        // setRefreshing only shows the spinner and does not call the listener, so the page's
        // onRefresh is called directly to start the reload.
        pull.setRefreshing(true);
        discoverPage(main, DiscoverNearbyFragment.class).onRefresh();
        waitFor(() -> !pull.isRefreshing());
        // Row 0 is 小雨; the profile opened from it carries user id 10001.
        assertEquals(Arrays.asList("小雨", "大伟", "晓晴", "子轩", "安琪"), rows(list, R.id.nickname));
        row(list, 0).findViewById(R.id.root_lay).performClick();
        assertEquals(10001, next(main, ProfileActivity.class).getIntent().getIntExtra("user_id", 0));
    }

    @Test
    public void theMainScreenRecreatedOnAnotherTabShowsTheDiscoverPagesAgain() {
        logIn("13800000004");
        // setup() takes the activity through create, start and resume on the discover tab.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("current_tab", 1)).setup();
        // The screen switches to tab 3 and is recreated, then switches back to tab 1, so the
        // discover pages must be rebuilt from restored state.
        screen.newIntent(new Intent().putExtra("current_tab", 3));
        screen.recreate();
        screen.newIntent(new Intent().putExtra("current_tab", 1));
        waitFor(() -> {
            // Each poll asks screen.get() again, because recreate replaces the activity instance
            // and views found before it belong to the old one.
            RecyclerView list = screen.get().findViewById(R.id.recyclerview);
            return list != null && list.isShown() && list.getAdapter().getItemCount() == 5;
        });
    }

    @Test
    public void withoutANetworkTheFirstLoadStopsSpinning() throws IOException {
        logIn("13800000004");
        // The server becomes unreachable before the screen opens, so the very first load fails.
        StandInServer.setReachable(false);
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 1));
        View spinner = discoverPage(main, DiscoverNearbyFragment.class).getView().findViewById(R.id.progressBar);
        waitFor(() -> spinner.getVisibility() == View.GONE);
    }

    @Test
    public void scrollingLoadsTheNextTwentyFartherAway() {
        // Twenty new accounts each report the same position in 天河区, 广州市, which the device's stored
        // location puts nearer than the seed users.
        for (int i = 0; i < 20; i++) {
            OtherDevice.signUpWithQq("nearby" + i).call("/users/locate", OtherDevice.form("city", "广州市",
                    "province", "广东省", "district", "天河区", "street", "", "longitude", "113.26", "latitude", "23.13"));
        }
        logIn("13800000004");
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 1));
        RecyclerView list = discoverList(main, DiscoverNearbyFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // Binding row 19, the last row of a full first page of 20, triggers the request for the
        // next page.
        row(list, 19);
        // The second page holds the 5 seed users, so the list grows from 20 to 20 + 5 = 25.
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        // The seed users in Beijing are the farthest, at the end of the second page.
        assertEquals(Arrays.asList("子轩", "安琪"), rows(list, R.id.nickname).subList(23, 25));
    }
}
