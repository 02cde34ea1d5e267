/*
 * Tests the "my dating" screen, whose tab 0 lists received date requests and tab 1 lists sent
 * ones. The `datings` helper reads the server's list through `DatingListFetcher`. `askForADate`
 * adds a date through `DatingAdd` and blocks until the sent list has grown, so later logins see
 * it. The main test logs in as three users in turn to seed dates, then checks the me-tab badge,
 * both lists, the row statuses and a tap into the detail screen. `failedLoadAndPullStopSpinning`
 * is shared with `MyFlowersActivityTest`. The last test seeds 21 dates to force a second page.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.DatingAdd;
import com.calnelin.miyuan.api.DatingListFetcher;
import com.calnelin.miyuan.model.DatingApply;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

public class MyDatingActivityTest extends AppTestCase {

    /** The logged-in user's dates of one type ("send" or "receive"), as the server keeps them. */
    static List<DatingApply> datings(String type) {
        // A list is used as a holder that the anonymous callback can fill. The caller then polls
        // until `onSuccess` has delivered the first result.
        List<List<DatingApply>> got = new ArrayList<>();
        new DatingListFetcher() {
            @Override
            public void onSuccess(List<DatingApply> list) {
                got.add(list);
            }
        }.fetchDatingList(type, 1, 20);
        waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    /** The logged-in user asks uid for a date, tomorrow at the same hour, as the apply screen does. */
    static void askForADate(int uid, String project) {
        // Counting the sent list first lets the wait below detect the new entry, since `addDating`
        // here has no callback of its own.
        int before = datings("send").size();
        // 86400000 ms is 24 hours, so the date is set exactly one day ahead.
        new DatingAdd().addDating(uid, "一起吧", project, System.currentTimeMillis() + 86400000L, 2,
                "海岸城购物中心", 113.9365, 22.5175);
        waitFor(() -> datings("send").size() > before);
    }

    static View list(MyDatingActivity screen, int tab) {
        return page(screen, tab).findViewById(R.id.recyclerview);
    }

    static String status(View row) {
        return ((TextView) row.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void herDatesReceivedAndSent() {
        logIn("13800000004");
        // After the three logins, user 10001 has one received request (Dinner, from 10004) and two
        // sent ones (Walk to 10005, then Movie to 10004).
        askForADate(10001, "Dinner");
        logIn("13800000002");
        askForADate(10004, "Coffee");
        logIn("13800000001");
        askForADate(10005, "Walk");
        askForADate(10004, "Movie");

        // Tab index 3 opens the main screen on the tab that holds `my_dating_lay` and the
        // `dating_num` badge. The badge shows 1, matching the single request received.
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 3));
        assertEquals("1", text(main, R.id.dating_num));
        click(main, R.id.my_dating_lay);
        // Opening the dating screen hides the badge.
        assertEquals(View.GONE, main.findViewById(R.id.dating_num).getVisibility());
        MyDatingActivity mine = next(main, MyDatingActivity.class);
        View received = row(list(mine, 0), 0);
        assertEquals("阿杰", ((TextView) received.findViewById(R.id.nickname)).getText().toString());
        assertEquals(string(R.string.dating_theme_format, "Dinner"),
                ((TextView) received.findViewById(R.id.dating_project)).getText().toString());
        assertEquals(string(R.string.wait_agree_my), status(received));
        View sent = list(mine, 1);
        // Row 0 of the sent list is the later request, to 10004, so the list shows the newest
        // first. Walk to 10005 is therefore row 1.
        assertEquals(string(R.string.wait_agree_other_side), status(row(sent, 1)));
        assertEquals("阿杰", ((TextView) row(sent, 0).findViewById(R.id.nickname)).getText().toString());
        assertEquals(2, ((RecyclerView) sent).getAdapter().getItemCount());

        // A tap while the list is updating, before its next layout, opens nothing.
        RecyclerView receivedList = (RecyclerView) list(mine, 0);
        View first = row(receivedList, 0);
        // The adapter is told its data changed but no layout runs before the click. The click
        // therefore lands on a row view whose position is pending.
        receivedList.getAdapter().notifyDataSetChanged();
        first.performClick();
        assertNull(shadowOf(mine).getNextStartedActivity());
        // The row is looked up again after the update, and a tap on it now opens the detail
        // screen.
        row(list(mine, 0), 0).performClick();
        DatingDetailedActivity detail = next(mine, DatingDetailedActivity.class);
        assertEquals("阿杰", text(detail, R.id.nickname));
        assertEquals(string(R.string.wait_agree_my), text(detail, R.id.dating_status));
    }

    /** A tab whose first load failed stops its spinner, and so does a pull that fails. */
    static void failedLoadAndPullStopSpinning(Activity screen, int tab) {
        View page = page(screen, tab);
        // Waiting for the progress bar to go proves the first load, which failed, ended its
        // spinner.
        waitFor(() -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        SwipeRefreshLayout pull = page.findViewById(R.id.swiperefresh);
        // There is no pull gesture, so the test sets the spinner itself and calls the tab
        // fragment's `onRefresh` directly. The adapter's item for the tab must therefore implement
        // `OnRefreshListener`.
        pull.setRefreshing(true);
        ViewPager pager = screen.findViewById(R.id.viewpager);
        ((SwipeRefreshLayout.OnRefreshListener) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab)).onRefresh();
        waitFor(() -> !pull.isRefreshing());
    }

    @Test
    public void withoutANetworkBothTabsStopSpinning() throws IOException {
        logIn("13800000001");
        // The server is made unreachable only after login succeeds, so only the screen's own loads
        // fail.
        StandInServer.setReachable(false);
        MyDatingActivity mine = open(MyDatingActivity.class);
        for (int tab = 0; tab < 2; tab++) {
            failedLoadAndPullStopSpinning(mine, tab);
        }
    }

    @Test
    public void aTabWithoutDatesSaysSo() {
        // User 10003 has no dates, so both tabs must end on their `not_data` view.
        logIn("13800000003");
        MyDatingActivity mine = open(MyDatingActivity.class);
        for (int tab = 0; tab < 2; tab++) {
            View page = page(mine, tab);
            waitFor(() -> page.findViewById(R.id.not_data).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void theReceivedListLoadsItsNextPageAtTheEnd() {
        logIn("13800000004");
        // 21 dates is one more than the page size of 20, so the 21st row can only come from a
        // second page.
        int[] added = {0};
        for (int i = 0; i < 21; i++) {
            new DatingAdd() {
                @Override
                public void onSuccess(Integer code) {
                    added[0]++;
                }
            }.addDating(10001, "", "Walk", System.currentTimeMillis() + 86400000L, 1, "深圳湾公园", 113.953, 22.504);
        }
        // The adds run asynchronously, so the test waits for all 21 success callbacks before
        // switching users.
        waitFor(() -> added[0] == 21);
        logIn("13800000001");
        View received = list(open(MyDatingActivity.class), 0);
        // Reaching row 19, the last row of page 1, and then row 20 makes the list fetch and show
        // the next page.
        row(received, 19);
        row(received, 20);
        assertEquals(21, ((RecyclerView) received).getAdapter().getItemCount());
    }
}
