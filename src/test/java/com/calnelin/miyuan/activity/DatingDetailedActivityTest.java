/*
 * Tests of the date request detail screen from both sides. A request is made first with
 * MyDatingActivityTest.askForADate, then the other account opens it. The screen is opened from a
 * row of MyDatingActivity, from an intent carrying the request object, or from one carrying only
 * its id. The "type" extra says whether it is viewed as sent or received. The tests check the
 * status text, the visibility of the answer buttons, and the server's datingStatus.
 */
package com.calnelin.miyuan.activity;

import static com.calnelin.miyuan.activity.MyDatingActivityTest.askForADate;
import static com.calnelin.miyuan.activity.MyDatingActivityTest.datings;
import static com.calnelin.miyuan.activity.MyDatingActivityTest.list;
import static com.calnelin.miyuan.activity.MyDatingActivityTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

public class DatingDetailedActivityTest extends AppTestCase {

    @Test
    public void sheAcceptsADateAndHeSeesItAccepted() {
        logIn("13800000004");
        askForADate(10001, "Dinner");
        logIn("13800000001");
        MyDatingActivity mine = open(MyDatingActivity.class);
        // Opening from the list passes the row's request to the detail screen, so the list row can
        // reflect the answer afterwards.
        row(list(mine, 0), 0).performClick();
        DatingDetailedActivity detail = next(mine, DatingDetailedActivity.class);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.waiting_response_lay).getVisibility());
        click(detail, R.id.agree);
        // After agreeing, the status text changes and the agree/refuse panel is hidden at once,
        // before the server confirms.
        assertEquals(string(R.string.already_agree), text(detail, R.id.dating_status));
        assertEquals(View.GONE, detail.findViewById(R.id.waiting_response_lay).getVisibility());
        // The row in the list underneath shows the new status as well, without the list being
        // reopened.
        assertEquals(string(R.string.already_agree), status(row(list(mine, 0), 0)));
        // The server records an accepted request as datingStatus 1.
        waitFor(() -> datings("receive").get(0).datingStatus == 1);

        // He opens it from the dating card of the chat, by its id.
        int id = datings("receive").get(0).id;
        logIn("13800000004");
        // Only the id is passed here, so the screen loads the request itself, and the status and
        // nickname appear only after that load.
        DatingDetailedActivity his = open(DatingDetailedActivity.class,
                new Intent().putExtra("dating_apply_id", id).putExtra("type", "send"));
        waitFor(() -> text(his, R.id.dating_status).equals(string(R.string.already_agree_other_side)));
        assertEquals("小雨", text(his, R.id.nickname));
        assertEquals(View.GONE, his.findViewById(R.id.waiting_response_lay).getVisibility());
    }

    @Test
    public void sheRefusesAndOpensHisChatAndProfile() {
        logIn("13800000004");
        askForADate(10001, "Dinner");
        logIn("13800000001");
        DatingDetailedActivity detail = open(DatingDetailedActivity.class,
                new Intent().putExtra("dating_apply", datings("receive").get(0)).putExtra("type", "receive"));
        click(detail, R.id.refuse);
        assertEquals(string(R.string.already_refused), text(detail, R.id.dating_status));
        // A refused request is stored with datingStatus 2.
        waitFor(() -> datings("receive").get(0).datingStatus == 2);

        click(detail, R.id.chat);
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat and profile both target the asker, user 10004, taken from the request's sender.
        assertEquals(10004, chat.getIntExtra("user_id", 0));
        click(detail, R.id.user_info_lay);
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(10004, profile.getIntExtra("user_id", 0));
    }

    @Test
    public void aDateThatIsNotHersIsNotShown() {
        logIn("13800000004");
        askForADate(10001, "Dinner");
        int id = datings("send").get(0).id;
        logIn("13800000002");
        // This account neither sent nor received the request, so the lookup by id fails.
        DatingDetailedActivity detail = open(DatingDetailedActivity.class,
                new Intent().putExtra("dating_apply_id", id).putExtra("type", "receive"));
        waitFor(() -> "约会不存在".equals(toast()));
        // With no request loaded, the nickname view stays empty.
        assertEquals("", text(detail, R.id.nickname));
        // Its chat and user taps lead nowhere.
        click(detail, R.id.chat);
        click(detail, R.id.user_info_lay);
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
