/*
 * Covers the encounters tab, the main screen's default tab. The tests check the user rows, the age
 * and zodiac labels, and the filter dialog opened from the menu. rows collects one field from
 * every row in adapter order, and other fragment tests reuse it. pullDown reloads a tab by setting
 * its SwipeRefreshLayout refreshing and calling the listener fragment found by the tab's label
 * tag. Paging, a pull back to the first page, and a filter that a newly opened screen still
 * applies are checked after twenty extra accounts are added.
 */
package com.calnelin.miyuan.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.OtherDevice;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.MainActivity;
import com.calnelin.miyuan.activity.ProfileActivity;

import org.junit.Test;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer;

public class EncountersFragmentTest extends AppTestCase {

    /**
     * Binds each index from 0 to the adapter count through row and reads the TextView with this
     * id, so a list of 5 rows yields 5 strings in row order.
     */
    static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Pulls the list down: the refresh layout starts spinning and, once its spinner has settled,
     * tells its listener, the tab's fragment. Robolectric draws no frames, so the spinner never
     * settles; the test tells the listener in its place.
     */
    private static void pullDown(MainActivity main, int tab) {
        ((SwipeRefreshLayout) main.findViewById(R.id.swiperefresh)).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentByTag(string(tab))).onRefresh();
    }

    /**
     * A set lets tests compare nicknames regardless of row order.
     */
    private static Set<String> users(String... nicknames) {
        return new HashSet<>(Arrays.asList(nicknames));
    }

    /**
     * gender and area are ids of choices inside the filter dialog; the positive button applies
     * both together.
     */
    private static void filter(MainActivity main, int gender, int area) {
        shadowOf(main).clickMenuItem(R.id.filter);
        AlertDialog filter = (AlertDialog) dialog();
        filter.findViewById(gender).performClick();
        filter.findViewById(area).performClick();
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void encountersShowTheOtherSexWithAgeAndZodiacAndTheFilterNarrowsThem() {
        logIn("13800000004");
        MainActivity main = open(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // Logged in as 阿杰, the user sees the three seed users of the other sex.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(users("安琪", "晓晴", "小雨"), new HashSet<>(rows(list, R.id.nickname)));
        // 小雨 was born on day (1996 - 1970) * 365 of the epoch, late in December 1995.
        LocalDate born = Instant.ofEpochMilli((1996 - 1970) * 365L * 86400000L).atZone(ZoneId.systemDefault()).toLocalDate();
        View xiaoyu = row(list, rows(list, R.id.nickname).indexOf("小雨"));
        // The age label is the number of whole years from that birth date to today.
        assertEquals(String.valueOf(Period.between(born, LocalDate.now()).getYears()),
                ((TextView) xiaoyu.findViewById(R.id.gender_tag)).getText().toString());
        // A birth date in late December falls under 摩羯座.
        assertEquals("摩羯座", ((TextView) xiaoyu.findViewById(R.id.astro)).getText().toString());

        // All genders within the same city gives 大伟, 晓晴 and 小雨, leaving out the Beijing user 安琪.
        filter(main, R.id.all_gender, R.id.same_city);
        waitFor(() -> users("大伟", "晓晴", "小雨").equals(new HashSet<>(rows(list, R.id.nickname))));
        row(list, rows(list, R.id.nickname).indexOf("大伟")).findViewById(R.id.body_lay).performClick();
        assertEquals(10005, next(main, ProfileActivity.class).getIntent().getIntExtra("user_id", 0));
    }

    @Test
    public void withoutANetworkTheFirstLoadStopsSpinning() throws IOException {
        logIn("13800000004");
        StandInServer.setReachable(false);
        // With no tab extra the main screen opens on encounters, whose spinner is found directly
        // on the activity.
        View spinner = open(MainActivity.class).findViewById(R.id.progressBar);
        waitFor(() -> spinner.getVisibility() == View.GONE);
    }

    @Test
    public void scrollingLoadsPageTwoAPullStartsOverAndTheFilterIsKeptForTheNextStart() {
        for (int i = 0; i < 20; i++) {
            // Twenty new accounts are added; the first page holds exactly 20 rows and the
            // remaining users move to page two.
            OtherDevice.signUpWithQq("encounter" + i);
        }
        logIn("13800000001");
        MainActivity main = open(MainActivity.class);
        RecyclerView list = main.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        row(list, 19);
        // Binding row 19 loads page two, which brings the total to 20 + 3 = 23.
        waitFor(() -> list.getAdapter().getItemCount() == 23);

        pullDown(main, R.string.tab_encounters);
        // A pull starts again from page one, so the list drops back to 20 rows.
        waitFor(() -> list.getAdapter().getItemCount() == 20);

        filter(main, R.id.male, R.id.same_city);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // A newly opened main screen applies the stored male, same-city filter without the dialog
        // and lists only 大伟 and 阿杰.
        RecyclerView next = open(MainActivity.class).findViewById(R.id.recyclerview);
        waitFor(() -> users("大伟", "阿杰").equals(new HashSet<>(rows(next, R.id.nickname))));
    }
}
