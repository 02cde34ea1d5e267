package com.calnelin.miyuan.fragment;

import static com.calnelin.miyuan.fragment.EncountersFragmentTest.rows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.OtherDevice;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.MainActivity;
import com.calnelin.miyuan.activity.ProfileActivity;

import org.junit.Test;

import java.util.Arrays;

import standin.StandInServer;

public class DiscoverNearbyFragmentTest extends AppTestCase {

    /** The list of a page of the discover tab. */
    static RecyclerView discoverList(MainActivity main, Class<? extends Fragment> page) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.recyclerview);
            }
        }
        throw new AssertionError("no " + page.getSimpleName());
    }

    @Test
    public void nearbyUsersComeNearestToTheDeviceFirstAndOpenTheirProfiles() {
        logIn("13800000004");
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 1));
        RecyclerView list = discoverList(main, DiscoverNearbyFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        // Once the device's fix (at 海岸城购物中心) is stored, a pull lists them around it.
        waitFor(() -> StandInServer.user(10004).get("latitude").getAsDouble() == 22.5175);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) list.getParent();
        pull.setRefreshing(true);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DiscoverNearbyFragment) {
                ((DiscoverNearbyFragment) fragment).onRefresh();
            }
        }
        waitFor(() -> !pull.isRefreshing());
        assertEquals(Arrays.asList("小雨", "大伟", "晓晴", "子轩", "安琪"), rows(list, R.id.nickname));
        row(list, 0).findViewById(R.id.root_lay).performClick();
        assertEquals(10001, next(main, ProfileActivity.class).getIntent().getIntExtra("user_id", 0));
    }

    @Test
    public void scrollingLoadsTheNextTwentyFartherAway() {
        for (int i = 0; i < 20; i++) {
            OtherDevice.signUpWithQq("nearby" + i).call("/users/locate", OtherDevice.form("city", "广州市",
                    "province", "广东省", "district", "天河区", "street", "", "longitude", "113.26", "latitude", "23.13"));
        }
        logIn("13800000004");
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 1));
        RecyclerView list = discoverList(main, DiscoverNearbyFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        row(list, 19);
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        // The seed users in Beijing are the farthest, at the end of the second page.
        assertEquals(Arrays.asList("子轩", "安琪"), rows(list, R.id.nickname).subList(23, 25));
    }
}
