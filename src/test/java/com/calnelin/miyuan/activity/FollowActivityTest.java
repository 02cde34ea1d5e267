/*
 * Tests of the followed-users list reached from the Me tab. The follow helper fires one
 * FollowAddApi call per user id and blocks until every callback has counted in. The list shows a
 * row per followed user, opens the profile on tap, shows an empty view when there are none, and
 * loads further users ten at a time as the end is reached.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.FollowAddApi;
import com.calnelin.miyuan.api.QqLoginApi;
import com.calnelin.miyuan.model.User;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FollowActivityTest extends AppTestCase {

    private static void follow(List<Integer> uids) {
        // A one-element counter is shared by all the anonymous callbacks; waitFor compares it with
        // the number of ids, so every follow has succeeded before the helper returns.
        int[] done = new int[1];
        for (int uid : uids) {
            new FollowAddApi() {
                @Override
                public void onSuccess(Integer code) {
                    done[0]++;
                }
            }.addFollow(uid);
        }
        waitFor(() -> done[0] == uids.size());
    }

    @Test
    public void theMeTabListsTheFollowedUsers() {
        logIn("13800000004");
        follow(List.of(10001));
        FollowActivity follows = fromMeTab(R.id.support_lay, FollowActivity.class);
        View row = row(follows.findViewById(R.id.recyclerview), 0);
        assertEquals("小雨", ((TextView) row.findViewById(R.id.nickname)).getText().toString());
        row.performClick();
        // The tapped row opens ProfileActivity with that user's id in "user_id".
        assertEquals(10001, next(follows, ProfileActivity.class).getIntent().getIntExtra("user_id", 0));
    }

    @Test
    public void emptyThenPagedByTen() {
        logIn("13800000004");
        FollowActivity empty = open(FollowActivity.class);
        // No user is followed yet, so the empty view must become visible once the first load
        // returns nothing.
        waitFor(() -> empty.findViewById(R.id.no_support_data).getVisibility() == View.VISIBLE);

        // Six new accounts (first QQ logins) and the five other seed users make eleven.
        List<Integer> uids = new ArrayList<>(List.of(10001, 10002, 10003, 10005, 10006));
        for (int i = 0; i < 6; i++) {
            new QqLoginApi() {
                @Override
                public void onSuccess(User user) {
                    uids.add(user.uid);
                }
            }.loginWithQq("token", "openid" + i);
        }
        // Five seed ids plus six new accounts make 11, one more than a page of 10.
        waitFor(() -> uids.size() == 11);
        follow(uids);

        FollowActivity follows = open(FollowActivity.class);
        RecyclerView list = follows.findViewById(R.id.recyclerview);
        // Before a layout the list has not scrolled, so only the first page is asked for.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // The first page holds 10 of the 11 users.
        assertEquals(10, list.getAdapter().getItemCount());
        // Reaching the end of the first page loads the second, with the one left.
        row(list, 10);
        pass(1000);
        // The second page adds the one remaining user, giving 11 rows, and the empty view stays
        // hidden.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals(View.GONE, follows.findViewById(R.id.no_support_data).getVisibility());
    }
}
