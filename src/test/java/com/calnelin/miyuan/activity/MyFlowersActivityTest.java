/*
 * Tests the flowers screen, whose tab 0 lists flowers received and tab 1 lists flowers sent. One
 * test reuses `MyDatingActivityTest`'s helper to check that the received tab stops spinning with
 * no network. The other has user 10004 buy beans and send flower 1 to user 10001. It then checks
 * 10001's received row, her empty sent tab and a tap through to the sender's profile. Finally it
 * checks 10004's sent row, with the recipient and flower name.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.SendFlowerApi;
import com.calnelin.miyuan.model.SendFlowerResult;

import org.junit.Test;

import java.io.IOException;

import standin.StandInServer;

public class MyFlowersActivityTest extends AppTestCase {

    /**
     * This overload reads a view inside a row, unlike the activity-level `text` in `AppTestCase`.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutANetworkTheReceivedTabStopsSpinning() throws IOException {
        logIn("13800000001");
        StandInServer.setReachable(false);
        MyDatingActivityTest.failedLoadAndPullStopSpinning(open(MyFlowersActivity.class), 0);
    }

    @Test
    public void sheSeesTheRoseSheGotAndHeTheRoseHeSent() {
        logIn("13800000004");
        // Beans are bought first so the sender has something to pay for the flower with.
        FlowerShopActivityTest.buyBeans(1);
        boolean[] sent = {false};
        new SendFlowerApi() {
            @Override
            public void onSuccess(SendFlowerResult result) {
                // Only a result with code 0 counts as sent. Any other code leaves the wait below
                // polling.
                sent[0] = result.code == 0;
            }
        }.sendFlower(1, 10001);
        waitFor(() -> sent[0]);

        logIn("13800000001");
        MyFlowersActivity hers = fromMeTab(R.id.flower_lay, MyFlowersActivity.class);
        View received = row(page(hers, 0).findViewById(R.id.recyclerview), 0);
        assertEquals("阿杰", text(received, R.id.nickname));
        // She has sent no flowers, so her sent tab must end on its `not_data` view.
        View none = page(hers, 1).findViewById(R.id.not_data);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        received.performClick();
        // Tapping a received row opens the sender's profile, here user 10004.
        assertEquals(10004, next(hers, ProfileActivity.class).getIntent().getIntExtra("user_id", 0));

        logIn("13800000004");
        MyFlowersActivity his = open(MyFlowersActivity.class);
        View mine = row(page(his, 1).findViewById(R.id.recyclerview), 0);
        assertEquals(string(R.string.send_to_user_format, "小雨"), text(mine, R.id.send_to_user));
        assertEquals(string(R.string.flower_name_format, "玫瑰"), text(mine, R.id.flower_name));
    }
}
