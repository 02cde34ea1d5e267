/*
 * Runs ChatActivity against StandInServer. Messages are seeded straight into MessageStore, and
 * chats are opened through a peer's profile by openChat. What leaves the phone is checked in the
 * server's IM queue for the peer and in its recorded requests. Screens the chat starts (gallery
 * chooser, camera capture, photo preview, location picker) are driven in turn, and their results
 * are handed back with returnResult. Nested classes play the device's media provider and recorder,
 * so pictures, shots and voice clips exist as real files. Most checks wait with waitFor or let
 * time run with pass, because uploads and replies complete after the click that starts them.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.DeviceLocation;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.adapter.EmojiAdapter;
import com.calnelin.miyuan.adapter.StickerAdapter;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.dao.sticker.StickerPackDao;
import com.calnelin.miyuan.im.model.Conversation;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.preference.StorageDirs;
import com.google.gson.JsonObject;
import com.yuntongxun.ecsdk.ECMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.StandInServer;

/**
 * Native graphics mode makes Bitmap work run on real pixels, so the sizes of the JPEGs written by
 * photo survive decoding and scaling. Under AppTestRunner this setting gives the class a sandbox
 * of its own.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest extends AppTestCase {

    /**
     * Seeds 25 unread messages and opens the chat from its conversation row. The first page holds
     * 20, opening clears only this conversation's unread count, and two pulls load the remaining 5
     * and then nothing.
     */
    @Test
    public void opensAChatFromItsConversationRowAndPagesBackTwentyAtATime() {
        logIn("13800000004");
        // Times start 100 s in the past and step by 1 s, so m1 is the oldest and m25 the newest,
        // all before now.
        long start = System.currentTimeMillis() - 100000;
        for (int i = 1; i <= 25; i++) {
            // Each save with true counts as unread, which the assertion of 25 below depends on.
            MessageStore.saveMessage(received(10002, "m" + i, start + i * 1000), true);
        }
        // The conversation row exists only after these saves, keyed by the peer's uid as session
        // id.
        int conversation = (int) ConversationDao.getIdBySessionId("10002");
        assertEquals(25, MessageStore.getUnreadCount(conversation));
        // current_tab 2 opens MainActivity on the conversations list.
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 2));
        RecyclerView conversations = main.findViewById(R.id.recyclerview);
        View row = waitForRow(conversations, "晓晴");
        assertEquals("25", ((TextView) row.findViewById(R.id.un_read_number)).getText().toString());
        row.performClick();
        ChatActivity chat = next(main, ChatActivity.class);

        assertEquals(20, rows(chat).getAdapter().getItemCount());
        assertEquals(0, MessageStore.getUnreadCount(conversation));
        // Every other conversation must keep its unread count of 1, so opening a chat clears only
        // its own session.
        for (Conversation c : ConversationDao.getConversations()) {
            assertEquals(c.sessionId.equals("10002") ? 0 : 1, c.unreadCount);
        }
        // Pulled down: the refresh listener, which Robolectric's unrun spinner animation would call.
        chat.onRefresh();
        // The first pull adds the 5 older messages (20 + 5 = 25). The second pull finds none and
        // leaves the count at 25.
        assertEquals(25, rows(chat).getAdapter().getItemCount());
        chat.onRefresh();
        assertEquals(25, rows(chat).getAdapter().getItemCount());
        // Position 0 is the oldest message. Scrolling brings it into view so that its view holder
        // exists.
        rows(chat).scrollToPosition(0);
        pass(100);
        assertEquals("m1", ((TextView) rows(chat).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.message_text)).getText().toString());
    }

    /**
     * A voice-call record that is off screen is updated when its call screen is answered, and this
     * is seen once the record is scrolled back.
     */
    @Test
    public void aCallAnsweredWhileItsRecordIsScrolledOffUpdatesThatRecord() {
        // Gives the account a deadline one day (86400000 ms) ahead of now before it logs in.
        StandInServer.setAccount("13800000004", "deadline", System.currentTimeMillis() + 86400000L);
        logIn("13800000004");
        long start = System.currentTimeMillis() - 100000;
        IMessage call = received(10002, "", start);
        // msgType 6 makes this oldest message a call record, which the call screen is later opened
        // with through msg_id.
        call.msgType = 6;
        MessageStore.saveMessage(call, true);
        // 19 newer messages push the call record at position 0 out of the visible rows, as the
        // null view holder below confirms.
        for (int i = 1; i < 20; i++) {
            MessageStore.saveMessage(received(10002, "m" + i, start + i * 1000), true);
        }
        ChatActivity chat = openChat(10002);
        pass(100);
        assertNull(rows(chat).findViewHolderForAdapterPosition(0));
        // The ringing screen gets the peer's uid and the record's msgId, its only link to the row
        // that must change.
        VoipVoiceCallActivity ringing = open(VoipVoiceCallActivity.class,
                new Intent().putExtra("user_id", 10002).putExtra("msg_id", call.msgId));
        ringing.findViewById(R.id.call_answer).performClick();
        rows(chat).scrollToPosition(0);
        pass(100);
        // The record now reads voip_opposite_cancel, checked only after scrolling so that the row
        // has a fresh view holder.
        assertEquals(string(R.string.voip_opposite_cancel), ((TextView) rows(chat)
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_text)).getText().toString());
    }

    /**
     * A typed text with an emoji inserted at the cursor is sent, reported to the server as a chat
     * notice, and received when the peer logs in on the same phone.
     */
    @Test
    public void sendsATextWithAnEmojiThatThePeerReceives() {
        logIn("13800000004");
        ChatActivity chat = openChat(10002);
        // The cursor is then set after the two typed characters, so the emoji lands at the end.
        type(chat, R.id.message_content, "你好");
        ((EditText) chat.findViewById(R.id.message_content)).setSelection(2);
        click(chat, R.id.send_emojicon);
        pass(100);
        // The third cell, at position 2, inserts its code emoji_3 at the cursor.
        panelCell(chat, EmojiAdapter.class, 2).performClick();
        assertEquals("你好emoji_3", text(chat, R.id.message_content));
        click(chat, R.id.send_message);
        // Sending empties the input at once, before the upload finishes.
        assertEquals("", text(chat, R.id.message_content));
        JsonObject sent = waitForSent(10002);
        assertEquals("你好emoji_3", sent.get("text").getAsString());
        // Besides the IM message, the app posts exactly one chat notice, with the peer as uid and
        // mtype 0 for this text.
        waitFor(() -> StandInServer.records("chat notice").size() == 1);
        JsonObject notice = StandInServer.records("chat notice").get(0);
        assertEquals("10002", notice.get("uid").getAsString());
        assertEquals("0", notice.get("mtype").getAsString());
        // Sent: the row's spinner is gone.
        View row = rows(chat).findViewHolderForAdapterPosition(0).itemView;
        // The only row, at position 0, is the sent message. Its spinner goes away once sending
        // ends, and no failure mark shows.
        waitFor(() -> row.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.GONE, row.findViewById(R.id.message_send_fail).getVisibility());

        // The peer logs in on this phone: her IM session fetches the message.
        AppConfig.logout();
        logIn("13800000002");
        // On the peer's side the conversation is keyed by the sender's uid, 10004, and holds one
        // unread message. The nickname on that message comes from the sender's info sent with it.
        waitFor(() -> MessageStore.getUnreadCount((int) ConversationDao.getIdBySessionId("10004")) == 1);
        List<IMessage> got = MessageStore.queryMessages((int) ConversationDao.getIdBySessionId("10004"), 20, 0);
        assertEquals("你好emoji_3", got.get(0).content);
        assertEquals("阿杰", got.get(0).nickname);
    }

    @Test
    public void sendsAStickerOfAPackTheMainScreenStored() {
        logIn("13800000004");
        // MainActivity stores the sticker packs, and the wait holds until StickerPackDao returns
        // them, so the chat's panel has a sticker page.
        open(MainActivity.class);
        waitFor(() -> StickerPackDao.getAll() != null);
        ChatActivity chat = openChat(10002);
        click(chat, R.id.send_emojicon);
        pass(100);
        RecyclerView tabs = chat.findViewById(R.id.emojicon_tab_layout);
        // The tab at position 1 switches the panel to a sticker page, and the pass lets its grid
        // lay out.
        tabs.findViewHolderForAdapterPosition(1).itemView.performClick();
        pass(100);
        panelCell(chat, StickerAdapter.class, 0).performClick();
        waitFor(() -> !StandInServer.imQueue(10002).isEmpty());
        JsonObject sent = StandInServer.imQueue(10002).get(0);
        assertTrue(sent.get("userData").getAsString().contains("msgType://Sticker"));
        assertTrue(sent.get("text").getAsString().contains("\"stickerId\":\"101\""));
        assertEquals(1, rows(chat).getAdapter().getItemCount());
    }

    /**
     * Two gallery pictures are chosen and sent. The 2000 px photo is scaled, and the GIF is
     * uploaded byte for byte.
     */
    @Test
    public void sendsPicturesChosenFromTheGalleryAGifUnchanged() throws IOException {
        logIn("13800000004");
        ChatActivity chat = openChat(10002);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The 2000x1500 photo is wider than 1280, so it must be scaled, while the 30x20 indexed
        // GIF must arrive unchanged.
        File picture = photo(new File(dcim, "IMG_1.jpg"), 2000, 1500);
        File gif = new File(dcim, "smile.gif");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);
        // Registers MediaProvider under the MediaStore authority, so the chooser's gallery query
        // lists these paths.
        List<String> gallery = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).pictures;
        gallery.add(picture.getPath());
        gallery.add(gif.getPath());
        click(chat, R.id.send_image);
        PhotoChoserActivity chooser = next(chat, PhotoChoserActivity.class);
        RecyclerView grid = chooser.findViewById(R.id.recyclerview);
        // Three cells appear: the camera cell at 0 and the two pictures.
        waitFor(() -> grid.getChildCount() == 3);
        grid.getChildAt(1).findViewById(R.id.select_photo).performClick();
        grid.getChildAt(2).findViewById(R.id.select_photo).performClick();
        assertEquals("2", text(chooser, R.id.select_number));
        shadowOf(chooser).clickMenuItem(R.id.ok);
        // The chooser has finished with its result, and returnResult delivers that result to the
        // chat.
        returnResult(chat, chooser);

        // Each picture becomes one IMAGE message in the peer's queue.
        waitFor(() -> StandInServer.imQueue(10002).size() == 2);
        for (JsonObject sent : StandInServer.imQueue(10002)) {
            assertEquals("IMAGE", sent.get("type").getAsString());
            String userData = sent.get("userData").getAsString();
            // The GIF is flagged is_gif 1, and its bytes fetched back from remoteUrl must equal
            // the file's.
            if (userData.contains("\"is_gif\":\"1\"")) {
                try (InputStream in = new URL(sent.get("remoteUrl").getAsString()).openStream()) {
                    assertArrayEquals(Files.readAllBytes(gif.toPath()), in.readAllBytes());
                }
            } else {
                // Halved to fit 1280 pixels.
                assertTrue(userData.contains("\"img_w\":\"1000\""));
            }
        }
        // One chat notice is posted per picture.
        waitFor(() -> StandInServer.records("chat notice").size() == 2);
        assertEquals(2, rows(chat).getAdapter().getItemCount());
    }

    @Test
    public void picturesChosenBeforeCountTowardsTheLimitOfTheirCallerOnly() throws IOException {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        List<String> gallery = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).pictures;
        gallery.add(photo(new File(dcim, "IMG_1.jpg"), 40, 30).getPath());
        gallery.add(photo(new File(dcim, "IMG_2.jpg"), 40, 30).getPath());
        // IMG_1 comes in as already chosen, so the limit of 1 is full from the start.
        ArrayList<String> chosen = new ArrayList<>(gallery.subList(0, 1));
        PhotoChoserActivity chooser = open(PhotoChoserActivity.class, new Intent()
                .putExtra("max_picture_sel_num", 1).putStringArrayListExtra("sel_img_path", chosen));
        RecyclerView grid = chooser.findViewById(R.id.recyclerview);
        waitFor(() -> grid.getChildCount() == 3);
        // The newest picture comes first, right of the camera cell.
        grid.getChildAt(1).findViewById(R.id.select_photo).performClick();
        // Choosing IMG_2 would make 2 of at most 1, so a toast refuses it and the count stays 1.
        assertEquals(string(R.string.arrive_limit_count), toast());
        assertEquals("1", text(chooser, R.id.select_number));

        // The chat's chooser, with no limit given, takes up to nine.
        PhotoChoserActivity chat = open(PhotoChoserActivity.class);
        RecyclerView all = chat.findViewById(R.id.recyclerview);
        waitFor(() -> all.getChildCount() == 3);
        // The new chooser starts with nothing chosen, because the earlier choice did not carry
        // over, so both pictures can be selected.
        all.getChildAt(1).findViewById(R.id.select_photo).performClick();
        all.getChildAt(2).findViewById(R.id.select_photo).performClick();
        assertEquals("2", text(chat, R.id.select_number));
    }

    /**
     * The camera flow: the chat asks for a capture into a file, the preview shows that file, and
     * sending uploads it at its own size.
     */
    @Test
    public void sendsAPhotoTakenWithTheCamera() throws IOException {
        logIn("13800000004");
        ChatActivity chat = openChat(10002);
        // Registered before the shot so that the provider's call answer keeps the shot's file URI,
        // which the preview's data must equal.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        click(chat, R.id.send_camera_img);
        Intent capture = shadowOf(chat).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test acts as the camera: it writes a 640x480 JPEG at the output URI the app gave,
        // then reports RESULT_OK with no data.
        photo(new File(shot.getPath()), 640, 480);
        shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
        SendPhotoPreviewActivity preview = next(chat, SendPhotoPreviewActivity.class);
        assertEquals(shot, preview.getIntent().getData());
        click(preview, R.id.send_fab);
        returnResult(chat, preview);

        JsonObject sent = waitForSent(10002);
        assertEquals("IMAGE", sent.get("type").getAsString());
        // 640 is already within 1280, so img_w stays 640.
        assertTrue(sent.get("userData").getAsString().contains("\"img_w\":\"640\""));
    }

    @Test
    public void sendsALocationPickedNearTheDevice() {
        logIn("13800000004");
        ChatActivity chat = openChat(10002);
        // 三里屯太古里 of the stand-in's places, with 工体影城 779 m away.
        DeviceLocation.position = new double[]{39.9370, 116.4545};
        click(chat, R.id.send_location);
        ShareLocationActivity share = next(chat, ShareLocationActivity.class);
        // The fix's address has not come back yet.
        shadowOf(share).clickMenuItem(R.id.ok);
        assertEquals(string(R.string.select_send_location_tips), toast());
        RecyclerView places = share.findViewById(R.id.place_list);
        // Row 0 is the device's own fix, labelled location_symbol, with the address that
        // StandInServer's places give there. Row 1 is the nearest place.
        assertEquals(string(R.string.location_symbol), label(row(places, 0), R.id.place_name));
        assertEquals("北京市朝阳区三里屯路19号", label(row(places, 0), R.id.location));
        assertEquals("三里屯太古里", label(row(places, 1), R.id.place_name));
        // Row 2 is the place that is sent; its coordinates show up below as latitude 39.933 and
        // longitude 116.447.
        row(places, 2).performClick();
        // The user looks at the map before confirming.
        pass(3000);
        shadowOf(share).clickMenuItem(R.id.ok);
        returnResult(chat, share);

        JsonObject sent = waitForSent(10002);
        assertTrue(sent.get("userData").getAsString().contains("msgType://Location"));
        // The sent text carries the chosen place's latitude, not the device's 39.9370.
        assertTrue(sent.get("text").getAsString().contains("\"latitude\":\"39.933\""));
        View bubble = row(rows(chat), 0);
        assertEquals("工人体育场北路", label(bubble, R.id.location_info));
        // Tapping the bubble's map opens LocationDetailActivity with the place's longitude.
        bubble.findViewById(R.id.location_img).performClick();
        assertEquals(116.447, next(chat, LocationDetailActivity.class).getIntent().getDoubleExtra("longitude", 0), 1e-9);
    }

    /**
     * Ending a drag relists the places around the map's new centre, and the tapped place loses its
     * checkmark.
     */
    @Test
    public void aTappedPlaceLeftByDraggingTheMapIsNoLongerMarked() {
        logIn("13800000004");
        ChatActivity chat = openChat(10002);
        DeviceLocation.position = new double[]{39.9370, 116.4545};
        click(chat, R.id.send_location);
        ShareLocationActivity share = next(chat, ShareLocationActivity.class);
        RecyclerView places = share.findViewById(R.id.place_list);
        row(places, 2).performClick();
        boolean[] listed = {false};
        // The observer flags the list's reload, so the wait ends only after the drag's new list is
        // in place.
        places.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                listed[0] = true;
            }
        });
        // The map's touch listener, as the map calls it when a drag ends.
        share.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> listed[0]);
        // After the reload the checkmark is back on row 0 and gone from row 2, the tapped row.
        assertEquals(View.VISIBLE, row(places, 0).findViewById(R.id.album_checkmark).getVisibility());
        assertEquals(View.GONE, row(places, 2).findViewById(R.id.album_checkmark).getVisibility());
    }

    /**
     * Text of the TextView with the given id inside a row.
     */
    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * RecordingMediaRecorder writes an AMR file on stop, so the two-second clip has something to
     * upload.
     */
    @Test
    @Config(shadows = RecordingMediaRecorder.class)
    public void sendsAVoiceMessageHeldForTwoSeconds() {
        logIn("13800000004");
        ChatActivity chat = openChat(10002);
        // 100 MB free passes the storage check, and 9 MB below does not.
        View hold = holdToSpeak(chat, 100);
        // Held until the timer shows 0:02, so the message's length is 2 seconds.
        holdFor(chat, hold, 2);
        touch(hold, MotionEvent.ACTION_UP, 10);

        JsonObject sent = waitForSent(10002);
        assertEquals("VOICE", sent.get("type").getAsString());
        assertEquals(2, sent.get("length").getAsInt());
        assertTrue(sent.get("remoteUrl").getAsString().endsWith(".amr"));
        assertEquals(1, rows(chat).getAdapter().getItemCount());
    }

    @Test
    @Config(shadows = RecordingMediaRecorder.class)
    public void aVoiceMessageIsNotSentWhenTooShortSlidOffOrWithoutStorage() {
        logIn("13800000004");
        ChatActivity chat = openChat(10002);
        View hold = holdToSpeak(chat, 100);
        // Released after one second.
        holdFor(chat, hold, 1);
        // A release at one second is too short, and nothing is sent.
        touch(hold, MotionEvent.ACTION_UP, 10);
        // Slid off the button before release.
        holdFor(chat, hold, 2);
        // Moving to x -50 takes the finger off the button to its left, so the release cancels.
        touch(hold, MotionEvent.ACTION_MOVE, -50);
        touch(hold, MotionEvent.ACTION_UP, -50);
        assertEquals(string(R.string.cancelled), toast());
        // Under 10 MB free: nothing is recorded.
        hold = holdToSpeak(chat, 9);
        touch(hold, MotionEvent.ACTION_DOWN, 10);
        assertEquals(string(R.string.memory_lack_of_space), toast());
        // Storage taken out.
        hold = holdToSpeak(chat, 100);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        touch(hold, MotionEvent.ACTION_DOWN, 10);
        assertEquals(string(R.string.media_ejected), toast());
        // The timer keeps its initial text, because no recording started.
        assertEquals(string(R.string.voice_init_time), text(chat, R.id.recording_time));

        // Three seconds pass so that any late send would have happened before the check that none
        // did.
        pass(3000);
        assertEquals(0, rows(chat).getAdapter().getItemCount());
        assertTrue(StandInServer.imQueue(10002).isEmpty());
    }

    @Test
    @Config(shadows = SilentMediaRecorder.class)
    public void aRecordingThatFailsToStopIsReleasedAndTheNextCountsFromZero() {
        logIn("13800000004");
        ChatActivity chat = openChat(10002);
        View hold = holdToSpeak(chat, 100);
        // In this recorder stop throws, and the release after the finger lifts must still happen.
        holdFor(chat, hold, 1);
        touch(hold, MotionEvent.ACTION_UP, 10);
        // The recorder whose stop threw must still have been released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, SilentMediaRecorder.last.getState());
        // The next press counts from zero again.
        holdFor(chat, hold, 1);
        touch(hold, MotionEvent.ACTION_UP, 10);
    }

    @Test
    public void aMessageThatCannotReachTheServerShowsAsFailed() {
        logIn("13800000004");
        ChatActivity chat = openChat(10002);
        // A text of spaces alone leaves the send button disabled.
        type(chat, R.id.message_content, "   ");
        assertFalse(chat.findViewById(R.id.send_message).isEnabled());
        // With StandInServer stopped, the send cannot reach it.
        StandInServer.stop();
        type(chat, R.id.message_content, " 在吗 ");
        click(chat, R.id.send_message);

        waitFor(() -> rows(chat).findViewHolderForAdapterPosition(0) != null && rows(chat)
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_send_fail).getVisibility() == View.VISIBLE);
        IMessage stored = MessageStore.queryMessages((int) ConversationDao.getIdBySessionId("10002"), 20, 0).get(0);
        // A text that is not all blank is stored with its surrounding spaces kept.
        assertEquals(" 在吗 ", stored.content);
        // status holds the ordinal of ECMessage.MessageStatus, FAILED here.
        assertEquals(ECMessage.MessageStatus.FAILED.ordinal(), stored.status);
    }

    @Test
    public void theMenuOpensThePeersProfileAndHidesCallsInReviewAndTheTeamChatHasNone() {
        // These two account settings put the app in the state that the test name calls in review,
        // in which the voice call item is hidden.
        StandInServer.setAccount("13800000004", "channelStatus", 1);
        StandInServer.setAccount("13800000004", "latestVCode", AppConfig.getVersionCode());
        logIn("13800000004");
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 2));
        // The team conversation, titled with the team string, opens a chat whose menu has no
        // items.
        waitForRow(main.findViewById(R.id.recyclerview), string(R.string.team)).performClick();
        assertEquals(0, menu(next(main, ChatActivity.class)).size());

        ChatActivity chat = openChat(10002);
        assertFalse(menu(chat).findItem(R.id.voip_voice_call).isVisible());
        shadowOf(chat).clickMenuItem(R.id.open_user_info);
        assertEquals(10002, next(chat, ProfileActivity.class).getIntent().getIntExtra("user_id", -1));
    }

    /** The chat with a seed user, opened from the "send message" button of the user's profile. */
    private static ChatActivity openChat(int peer) {
        ProfileActivity profile = open(ProfileActivity.class, new Intent().putExtra("user_id", peer));
        // Waits until the nickname shows, that is until the profile's data has loaded, before
        // tapping send.
        waitFor(() -> text(profile, R.id.nickname).length() > 0);
        click(profile, R.id.send_msg);
        return next(profile, ChatActivity.class);
    }

    private static RecyclerView rows(ChatActivity chat) {
        // The message list is the RecyclerView inside the swipe-refresh layout, because the emoji
        // panel's grids use the same recyclerview id.
        return chat.findViewById(R.id.swiperefresh).findViewById(R.id.recyclerview);
    }

    /** A cell of the emoji panel's page whose grid has the given adapter type. */
    private static View panelCell(ChatActivity chat, Class<?> adapterType, int position) {
        // Only pages the pager has already created as children are searched, so callers let time
        // pass after opening the panel. The grid's adapter type tells emoji pages from sticker
        // pages.
        ViewPager pager = chat.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView grid = pager.getChildAt(i).findViewById(R.id.recyclerview);
            if (adapterType.isInstance(grid.getAdapter())) {
                return grid.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        throw new AssertionError("no page of " + adapterType.getSimpleName());
    }

    /**
     * Builds an incoming message from the peer. Sender and sessionId are the peer's uid, and msgId
     * comes from the time, so distinct times give distinct ids: time 1000 gives m1000.
     */
    private static IMessage received(int from, String text, long time) {
        IMessage m = new IMessage();
        m.msgId = "m" + time;
        m.sender = m.sessionId = String.valueOf(from);
        m.content = text;
        m.createTime = m.serverTime = time;
        return m;
    }

    /**
     * Polls the list's attached rows until the title text of one equals title. When several match,
     * the last one wins.
     */
    private static View waitForRow(RecyclerView list, String title) {
        View[] row = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) {
                    row[0] = list.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** The device's media provider: lists the gallery's pictures; a file it scans keeps its file URI. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Paths in insertion order. Row i of a query carries i + 1 as its second value, so a
         * later-added picture gets a larger number.
         */
        final List<String> pictures = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row has two values, so the caller's projection must name exactly two columns or
            // addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < pictures.size(); i++) {
                cursor.addRow(new Object[]{pictures.get(i), i + 1});
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Any method answers with the file URI of arg.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The remaining operations answer nothing: no type, no inserted URI and no rows changed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A photo of the given size, as a camera writes it. */
    private static File photo(File file, int width, int height) throws IOException {
        // The parent, such as DCIM, may not exist yet.
        file.getParentFile().mkdirs();
        // A black RGB image of the given size saved as JPEG. The tests check only its dimensions.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Hands the result that to has set back to from, which started it for a result. */
    private static void returnResult(Activity from, Activity to) {
        // The started screen must have finished, which is when its result is final.
        assertTrue(to.isFinishing());
        // receiveResult matches the request by the started screen's intent and delivers the code
        // and data that screen set.
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    /**
     * The first message queued for the peer, once at least one exists.
     */
    private static JsonObject waitForSent(int peer) {
        waitFor(() -> !StandInServer.imQueue(peer).isEmpty());
        return StandInServer.imQueue(peer).get(0);
    }

    /** The device's recorder: what it recorded is in its output file once it stops. */
    @Implements(MediaRecorder.class)
    public static class RecordingMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            super.stop();
            // After the normal stop, writes an AMR header line and 640 zero bytes to the output
            // path, so the upload finds a non-empty .amr file.
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
                out.write(new byte[640]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device's recorder when the microphone gave nothing: stop fails. */
    @Implements(MediaRecorder.class)
    public static class SilentMediaRecorder extends ShadowMediaRecorder {
        /**
         * The recorder last started. It is static, so it lasts across tests until a later start
         * replaces it.
         */
        static SilentMediaRecorder last;

        @Implementation
        @Override
        protected void start() {
            super.start();
            last = this;
        }

        @Implementation
        @Override
        protected void stop() {
            // Throws without calling super, so the shadow's state changes only through what the
            // app does next.
            throw new RuntimeException("stop failed.");
        }
    }

    /** Opens the voice panel of a chat on a phone with its storage mounted and freeMb free. */
    private static View holdToSpeak(ChatActivity chat, int freeMb) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 256 blocks per MB assumes 4096-byte blocks: freeMb 100 registers 51200 total and 25600
        // free and available blocks, that is 100 MB free.
        ShadowStatFs.registerStats(StorageDirs.ensureRootDir(), freeMb * 256 * 2, freeMb * 256, freeMb * 256);
        click(chat, R.id.send_voice);
        pass(100);
        return chat.findViewById(R.id.hold_speak);
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touch lands at x and half the view's height. A negative x lies left of the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
        // Lets 10 ms pass so that the touch's handlers run.
        pass(10);
    }

    /** Holds the finger on view until the timer shows the seconds. */
    private static void holdFor(ChatActivity chat, View view, int seconds) {
        touch(view, MotionEvent.ACTION_DOWN, 10);
        // The timer reads a space, minutes, a colon and two-digit seconds, so 2 seconds waits for
        // " 0:02".
        waitFor(() -> text(chat, R.id.recording_time).equals(String.format(" 0:%02d", seconds)));
    }

    private static Menu menu(ChatActivity chat) {
        // Lets 100 ms pass before reading the toolbar's menu, so it reflects the chat's latest
        // menu setup.
        pass(100);
        return ((Toolbar) chat.findViewById(R.id.toolbar_actionbar)).getMenu();
    }
}
