/*
 * Covers the picture wall, the second page of the discover tab, through its list and the photo
 * viewer it opens. pictureWall selects tab index 1 of the page tabs and then returns that page's
 * list, using the helpers from DiscoverNearbyFragmentTest. Extra pictures are posted through new
 * accounts, either before the screen opens or before a pull, and the tests then check the row
 * order, the viewer's position among all photos, an empty hometown, and the second page of 40
 * pictures.
 */
package com.calnelin.miyuan.fragment;

import static com.calnelin.miyuan.fragment.DiscoverNearbyFragmentTest.discoverList;
import static com.calnelin.miyuan.fragment.DiscoverNearbyFragmentTest.discoverPage;
import static com.calnelin.miyuan.fragment.EncountersFragmentTest.rows;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.OtherDevice;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.MainActivity;
import com.calnelin.miyuan.activity.PhotoViewPagerActivity;
import com.calnelin.miyuan.activity.ProfileActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class DiscoverPicturesFragmentTest extends AppTestCase {
    /** The seed users' pictures, newest first. */
    private static final List<String> SEEDS = Arrays.asList("子轩", "大伟", "阿杰", "安琪", "晓晴", "小雨");

    private static RecyclerView pictureWall(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        return discoverList(main, DiscoverPicturesFragment.class);
    }

    @Test
    public void thePictureWallOpensAPhotoAmongAllAndThePostersProfile() {
        logIn("13800000004");
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 1));
        RecyclerView wall = pictureWall(main);
        waitFor(() -> wall.getAdapter().getItemCount() == 6);
        assertEquals(SEEDS, rows(wall, R.id.nickname));
        // The photo in row 1 opens a viewer over all six photos on the wall, positioned at index
        // 1.
        row(wall, 1).findViewById(R.id.photo).performClick();
        PhotoViewPagerActivity photos = next(main, PhotoViewPagerActivity.class);
        ViewPager pager = photos.findViewById(R.id.viewpager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Row 0 is 子轩, whose profile opens with user id 10006.
        row(wall, 0).findViewById(R.id.user_info_lay).performClick();
        assertEquals(10006, next(main, ProfileActivity.class).getIntent().getIntExtra("user_id", 0));
    }

    @Test
    public void aPictureOfAPosterWithoutACityShowsNoHometownAfterAPull() {
        logIn("13800000004");
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 1));
        RecyclerView wall = pictureWall(main);
        waitFor(() -> wall.getAdapter().getItemCount() == 6);
        assertEquals(string(R.string.from_city, "北京市"), ((TextView) row(wall, 0).findViewById(R.id.hometown_from)).getText().toString());
        // A new account with no city posts one picture; after the pull it is the newest, so it
        // takes row 0 and the wall grows to 7.
        OtherDevice.signUpWithQq("nocity").call("/picture/add", "[{\"path\":\"picture/seed10001.png\",\"width\":300,\"height\":400}]");
        SwipeRefreshLayout pull = (SwipeRefreshLayout) wall.getParent();
        pull.setRefreshing(true);
        discoverPage(main, DiscoverPicturesFragment.class).onRefresh();
        waitFor(() -> wall.getAdapter().getItemCount() == 7);
        // With no city, the hometown line is left empty instead of showing from_city.
        assertEquals("", ((TextView) row(wall, 0).findViewById(R.id.hometown_from)).getText().toString());
    }

    @Test
    public void scrollingLoadsTheNextFortyPictures() {
        JsonArray pictures = new JsonArray();
        // Forty pictures from one new account, all newer than the seed pictures, fill the first
        // page exactly.
        for (int i = 0; i < 40; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("path", "picture/seed10001.png");
            p.addProperty("width", 300);
            p.addProperty("height", 400);
            pictures.add(p);
        }
        OtherDevice.signUpWithQq("pictures").call("/picture/add", pictures.toString());
        logIn("13800000004");
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 1));
        RecyclerView wall = pictureWall(main);
        waitFor(() -> wall.getAdapter().getItemCount() == 40);
        // Binding row 39, the last row of the first page of 40, triggers the next page.
        row(wall, 39);
        waitFor(() -> wall.getAdapter().getItemCount() == 46);
        // The second page holds the six seed pictures, newest first, at indices 40 to 45 of the 46
        // rows.
        assertEquals(SEEDS, rows(wall, R.id.nickname).subList(40, 46));
    }
}
