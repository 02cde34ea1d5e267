/*
 * Tests the visitors screen. In the first test two accounts open the profile of user 10001 so the
 * server counts two visits; 10001 then logs in and, as a non-member, sees the count and the
 * membership prompt instead of the list. The second sets two account values so the list is shown,
 * then makes the first page fail and checks that the spinner is hidden.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.app.AppConfig;

import org.junit.Test;

import java.io.IOException;

import standin.StandInServer;

public class VisitorsActivityTest extends AppTestCase {

    @Test
    public void nonMembersSeeHowManyVisitedAndTheMembershipPrompt() {
        logIn("13800000004");
        // Each account in turn logs in and opens 10001's profile, which records one visit for it.
        ProfileActivityTest.openProfile(10001);
        logIn("13800000005");
        ProfileActivityTest.openProfile(10001);
        // The count on the server is waited for before 10001 logs in, so the screen reads both
        // visits.
        waitFor(() -> StandInServer.user(10001).get("visitorsUnreadNum").getAsInt() == 2);

        logIn("13800000001");
        VisitorsActivity visitors = fromMeTab(R.id.visitors_lay, VisitorsActivity.class);
        assertEquals(View.VISIBLE, visitors.findViewById(R.id.no_vip_lay).getVisibility());
        assertEquals(View.GONE, visitors.findViewById(R.id.visitors_lay).getVisibility());
        // 13800000001 is 小雨, the owner of the visited profile.
        assertEquals("Hi, 小雨", text(visitors, R.id.greet_user_name));
        assertEquals("2 people visited you recently", text(visitors, R.id.visitors_num));
        click(visitors, R.id.open_vip);
        next(visitors, MemberCenterActivity.class);
    }

    @Test
    public void aFailedFirstPageHidesTheSpinner() throws IOException {
        // With these two account values the screen shows the visitors list, not the prompt, as the
        // asserts at the end check.
        StandInServer.setAccount("13800000001", "channelStatus", 1);
        StandInServer.setAccount("13800000001", "latestVCode", AppConfig.getVersionCode());
        logIn("13800000001");
        // The server goes unreachable only after the login, so only the visitors request fails.
        StandInServer.setReachable(false);
        VisitorsActivity visitors = open(VisitorsActivity.class);
        waitFor(() -> string(R.string.network_requests_error).equals(toast()));
        // Reachability is given back before the asserts, once the error toast shows the request
        // has failed.
        StandInServer.setReachable(true);
        assertEquals(View.VISIBLE, visitors.findViewById(R.id.visitors_lay).getVisibility());
        assertEquals(View.GONE, visitors.findViewById(R.id.progressBar).getVisibility());
    }
}
