/*
 * Tests the sticker store opened from a chat. Each test opens the store through openStore, which
 * also keeps the chat for chatTabs, then switches the store's pager to a tab and finds that tab's
 * list fragment by its class. Downloads are checked in StickerPackDao, in the rows' status texts
 * and in the chat's sticker pages, which gain one page per downloaded pack and lose it when the
 * pack is removed; member-only packs must stop at the membership dialog both in the list and on
 * the pack's page.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.StickerPacksApi;
import com.calnelin.miyuan.dao.sticker.StickerPackDao;
import com.calnelin.miyuan.fragment.StickerListAllFragment;
import com.calnelin.miyuan.fragment.StickerListFeaturedFragment;
import com.calnelin.miyuan.fragment.StickerListMyFragment;
import com.calnelin.miyuan.model.StickerPacks;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StickerStoreActivityTest extends AppTestCase {

    /**
     * Set by openStore and read by chatTabs, so chatTabs is only valid after openStore in the same
     * test.
     */
    private static ChatActivity chat;

    /** The store, opened from the chat's "add stickers" button. */
    private static StickerStoreActivity openStore() {
        logIn("13800000004");
        chat = open(ChatActivity.class, new Intent().putExtra("user_id", 10001));
        click(chat, R.id.add_stickers);
        return next(chat, StickerStoreActivity.class);
    }

    /** The list of a tab's page, once the tab is shown. */
    private static View list(StickerStoreActivity store, int tab, Class<?> page) {
        ((ViewPager) store.findViewById(R.id.viewpager)).setCurrentItem(tab);
        // Lets the pager attach the page's fragment before the fragment list is searched.
        pass(0);
        for (Fragment f : store.getSupportFragmentManager().getFragments()) {
            // Matches the exact class, so a subclass of a page would not be found.
            if (f.getClass() == page) {
                return f.getView().findViewById(R.id.recyclerview);
            }
        }
        // Thrown when no attached fragment is of that class, so a missing tab fails the test with
        // its name.
        throw new AssertionError("no page " + page.getSimpleName());
    }

    /**
     * A local text() that reads from any view, such as a list row, instead of from an activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int chatTabs() {
        // The chat's sticker pager has one page per pack; the tests compare the count before and
        // after, not a fixed number.
        return ((ViewPager) chat.findViewById(R.id.viewpager)).getAdapter().getCount();
    }

    @Test
    public void aFeaturedPackIsDownloadedStoredAndListedInMine() {
        StickerStoreActivity store = openStore();
        int tabs = chatTabs();
        View featured = list(store, 0, StickerListFeaturedFragment.class);
        View cats = row(featured, 0);
        // Row 0 of the featured list is the free pack with id 2; row 1 is for members only.
        assertEquals("猫咪日常", text(cats, R.id.sticker_title));
        assertEquals(string(R.string.free), text(cats, R.id.sticker_price));
        assertEquals(string(R.string.member), text(row(featured, 1), R.id.sticker_price));
        assertTrue(cats.findViewById(R.id.download).performClick());
        // Downloading writes the pack to StickerPackDao in the background, so the test waits for
        // it.
        waitFor(() -> StickerPackDao.exists(2));
        assertEquals(string(R.string.already_download), text(row(featured, 0), R.id.download_status));
        // The download also adds a page to the chat that opened the store.
        assertEquals(tabs + 1, chatTabs());

        // The whole list holds the three packs.
        row(list(store, 1, StickerListAllFragment.class), 2);
        // The Mine tab lists the downloaded pack.
        View mine = list(store, 2, StickerListMyFragment.class);
        assertEquals("猫咪日常", text(row(mine, 0), R.id.sticker_title));

        List<StickerPacks> owned = new ArrayList<>();
        // Asks the server for the packs list directly; onSuccess arrives later on another turn, so
        // the list is filled by the callback and waited on.
        new StickerPacksApi() {
            @Override
            public void onSuccess(List<StickerPacks> result) {
                owned.addAll(result);
            }
        }.fetchStickerPacks(1, 20, 2);
        waitFor(() -> owned.size() == 2);
        // The second of the two returned packs is the one just downloaded, id 2.
        assertEquals(2, owned.get(1).id);
    }

    @Test
    public void aMembersPackStopsAtTheMembershipCheckInTheListAndOnItsPage() {
        StickerStoreActivity store = openStore();
        View gold = row(list(store, 0, StickerListFeaturedFragment.class), 1);
        assertTrue(gold.findViewById(R.id.download).performClick());
        // Pressing download on a member pack as a non-member only shows the membership tip.
        assertEquals(string(R.string.no_member_download_tips), dialogMessage());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the member center on the next turn, hence the pass before
        // next().
        pass(0);
        next(store, MemberCenterActivity.class);

        // Tapping the row itself opens the pack's own page.
        assertTrue(gold.performClick());
        StickerPackDetailActivity detail = next(store, StickerPackDetailActivity.class);
        assertEquals("金色会员", text(detail, R.id.title));
        click(detail, R.id.download);
        assertEquals(string(R.string.no_member_download_tips), dialogMessage());
        // A full second with no pack 3 in the store shows the refusal on the detail page did not
        // start a download.
        pass(1000);
        assertFalse(StickerPackDao.exists(3));
    }

    @Test
    public void aPackDownloadedOnItsPageIsRemovedFromMineAndFromTheChat() {
        StickerStoreActivity store = openStore();
        int tabs = chatTabs();
        assertTrue(row(list(store, 0, StickerListFeaturedFragment.class), 0).performClick());
        StickerPackDetailActivity detail = next(store, StickerPackDetailActivity.class);
        click(detail, R.id.download);
        // A FancyButton shows its text in its one child.
        TextView button = (TextView) ((ViewGroup) detail.findViewById(R.id.download)).getChildAt(0);
        // The download is done once the button reads "already downloaded"; it then stays disabled.
        waitFor(() -> button.getText().toString().equals(string(R.string.already_download)));
        assertFalse(detail.findViewById(R.id.download).isEnabled());
        assertEquals(tabs + 1, chatTabs());

        View mine = list(store, 2, StickerListMyFragment.class);
        View remove = row(mine, 0).findViewById(R.id.remove);
        assertTrue(remove.performClick());
        // A second quick tap on the row that is leaving does nothing.
        assertTrue(remove.performClick());
        // With its only pack removed, the store's getAll returns null rather than an empty list.
        assertNull(StickerPackDao.getAll());
        assertEquals(0, ((RecyclerView) mine).getAdapter().getItemCount());
        // Removing the pack also takes its page out of the chat.
        assertEquals(tabs, chatTabs());
    }
}
