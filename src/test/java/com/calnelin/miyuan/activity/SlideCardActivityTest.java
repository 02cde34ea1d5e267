/*
 * Tests the card stack that follows the match radar: liking a card stores a "love" record on the
 * server, skipping stores none, the middle button opens the profile, and cards keep coming after
 * the first batch runs out. Helpers read the name on the top card, step the stack's scroller until
 * a swiped card is gone, and read and dismiss the guide popup. Each swipe must be settled before
 * the next top card is read, or the name comes from the card that is leaving.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.ui.widget.card.SlideStackView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.StandInServer;

public class SlideCardActivityTest extends AppTestCase {

    /** The card on top of the stack: the last child that is drawn. */
    private static View topCard(SlideCardActivity cards) {
        ViewGroup stack = cards.findViewById(R.id.slide_stack_view);
        // The last child is the top card only while the stack adds cards from the bottom up; an
        // empty stack would make the index -1.
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    private static String topName(SlideCardActivity cards) {
        return ((TextView) topCard(cards).findViewById(R.id.nickname)).getText().toString();
    }

    /** Lets a swiped card slide off as the screen's frames would, so the next one comes up. */
    private static void settle(SlideCardActivity cards) {
        View stack = cards.findViewById(R.id.slide_stack_view);
        // Four steps of 200 ms each give the card 800 ms in all to leave.
        for (int i = 0; i < 4; i++) {
            pass(200);
            stack.computeScroll();
        }
    }

    private static String guide() {
        // The popup is dismissed after reading, so the closing check of the first test sees a new
        // popup only if another guide was shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String text = ((TextView) popup.getContentView().findViewById(R.id.guide_desc)).getText().toString();
        popup.dismiss();
        return text;
    }

    @Test
    public void theRadarLeadsToCardsWhereALikeIsStoredASkipIsNotAndMoreCardsAreLoaded() {
        logIn("13800000004");
        MainActivity main = open(MainActivity.class);
        click(main, R.id.card_fab);
        MatchPeopleActivity radar = next(main, MatchPeopleActivity.class);
        SlideCardActivity cards = waitForNext(radar, SlideCardActivity.class);
        // 小雨 is user 10001, the first of the batch the radar hands over.
        assertEquals("小雨", topName(cards));
        // The right button likes; the record keeps the liked uid as a string and the sender as a
        // number.
        click(cards, R.id.card_right_btn);
        waitFor(() -> StandInServer.records("love").size() == 1);
        assertEquals("10001", StandInServer.records("love").get(0).get("uid").getAsString());
        assertEquals(10004, StandInServer.records("love").get(0).get("from").getAsInt());
        // The first like shows the right-swipe guide over the cards.
        assertEquals(string(R.string.right_guide_desc), guide());
        settle(cards);

        assertEquals("晓晴", topName(cards));
        // The middle button opens the card's profile with its uid and records nothing.
        click(cards, R.id.card_mid_btn);
        assertEquals(10002, shadowOf(cards).getNextStartedActivity().getIntExtra("user_id", 0));
        // The left button skips: the love count stays at 1 until the next like, which is what
        // makes the later count of 2 prove it.
        click(cards, R.id.card_left_btn);
        assertEquals(string(R.string.left_guide_desc), guide());
        settle(cards);
        // Two more skips use up the third and fourth cards of the first batch.
        for (int i = 0; i < 2; i++) {
            click(cards, R.id.card_left_btn);
            settle(cards);
        }
        // The first batch held four users; the fifth card comes from the batch loaded meanwhile,
        // which may still be on its way.
        waitFor(() -> topCard(cards).getVisibility() == View.VISIBLE);
        String fifth = topName(cards);
        click(cards, R.id.card_right_btn);
        waitFor(() -> StandInServer.records("love").size() == 2);
        // The second record's uid is looked up on the server to match the name shown on the fifth
        // card.
        int liked = StandInServer.records("love").get(1).get("uid").getAsInt();
        assertEquals(fifth, StandInServer.user(liked).get("nickname").getAsString());
        // Each guide shows only the first time.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void theRadarClosesWithAMessageWhenNoOneIsLeftToMatch() {
        // Freezes every other account the radar could offer, so the search for 13800000004 finds
        // no one.
        for (String phone : new String[]{"13800000001", "13800000002", "13800000003", "13800000005", "13800000006"}) {
            StandInServer.freeze(phone);
        }
        logIn("13800000004");
        MatchPeopleActivity radar = open(MatchPeopleActivity.class);
        // The radar closes itself with the no_result toast instead of opening the cards.
        waitFor(radar::isFinishing);
        assertEquals(string(R.string.no_result), toast());
    }

    @Test
    public void newUsersStartAgainAtTheFirstCard() {
        logIn("13800000004");
        MainActivity main = open(MainActivity.class);
        click(main, R.id.card_fab);
        SlideCardActivity cards = waitForNext(next(main, MatchPeopleActivity.class), SlideCardActivity.class);
        // After one skip the stack is given the same users again from the activity's extra.
        click(cards, R.id.card_left_btn);
        settle(cards);
        List<User> users = (List<User>) cards.getIntent().getSerializableExtra("users");
        ((SlideStackView) cards.findViewById(R.id.slide_stack_view)).setUsers(users);
        // The stack starts over at the first user, and liking it stores 10001 as if nothing had
        // been swiped before.
        assertEquals("小雨", topName(cards));
        click(cards, R.id.card_right_btn);
        waitFor(() -> StandInServer.records("love").size() == 1);
        assertEquals("10001", StandInServer.records("love").get(0).get("uid").getAsString());
    }
}
