/*
 * Tests the chat's message rows with another account sending to 10004 through OtherDevice and the
 * test server. Helpers open the chat with 小雨 and keep its RecyclerView in rows, find the first row
 * of a view type, read the stored messages of that conversation, pick a long-press menu entry, and
 * send a file message the way the IM SDK would. rows is shared by rowOf and must be set before it
 * is used: by openChat, or by hand when the chat is reached another way. The tests cover copying
 * and deleting a text, opening a location and an image, a date request card, playing a voice, and
 * resending a text that failed offline.
 */
package com.calnelin.miyuan.adapter;

import static com.calnelin.miyuan.im.IMessageHelperTest.noticeText;
import static com.calnelin.miyuan.im.IMessageHelperTest.notifications;
import static com.calnelin.miyuan.receiver.MIPushReceiverTest.runNotificationService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.OtherDevice;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.ChatActivity;
import com.calnelin.miyuan.activity.DatingDetailedActivity;
import com.calnelin.miyuan.activity.LocationDetailActivity;
import com.calnelin.miyuan.activity.MainActivity;
import com.calnelin.miyuan.activity.PhotoViewActivity;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.im.IMCoreHelper;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.preference.AudioPlayer;
import com.calnelin.miyuan.preference.DateUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.yuntongxun.ecsdk.ECDevice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

import standin.StandInServer;

public class MessageAdapterTest extends AppTestCase {

    /**
     * Shared by openChat and rowOf; the date test sets it itself because it opens the chat from
     * the conversation list.
     */
    private static RecyclerView rows;

    private static ChatActivity openChat() {
        ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("user_id", 10001).putExtra("nickname", "小雨"));
        rows = chat.findViewById(R.id.swiperefresh).findViewById(R.id.recyclerview);
        return chat;
    }

    /** The first row of a view type (MessageAdapter's: 0 text, 1 image, 2 voice, 3 location, 8 dating). */
    private static View rowOf(int type) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (rows.getAdapter().getItemViewType(i) == type) {
                return row(rows, i);
            }
        }
        // Fails when no row has that type, rather than returning null.
        throw new AssertionError("no row of type " + type);
    }

    private static List<IMessage> stored() {
        // Reads the stored messages of the conversation with session "10001"; when there are none
        // it returns null, as the delete test checks.
        return MessageStore.queryMessages((int) ConversationDao.getIdBySessionId("10001"), 20, 0);
    }

    /** Long-presses a message and picks an item of its menu. */
    private static void menu(View view, int item) {
        // The long press must be handled, or no menu opens and dialog() would find none.
        assertTrue(view.performLongClick());
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
        pass(0);
    }

    /** The peer's IM: the userData of its messages, with more keys. */
    private static String userData(OtherDevice peer, String key, String json) {
        // Starts from the JSON the peer puts on its messages; the added value is parsed too, so it
        // can be a string or an object.
        JsonObject data = new JsonParser().parse(peer.senderInfo()).getAsJsonObject();
        data.add(key, new JsonParser().parse(json));
        return data.toString();
    }

    /** The peer's IM uploads a file as its SDK does and sends it as a message of that type. */
    private static void sendFile(OtherDevice peer, String type, byte[] file, String userData) throws IOException {
        // The peer logs into the IM with the signature and timestamp kept on its user record
        // before it uploads.
        peer.call("/im/login", OtherDevice.form("userid", String.valueOf(peer.uid()), "sig",
                peer.user.get("imSig").getAsString(), "timestamp", peer.user.get("imTimestamp").getAsString()));
        // The nanoTime suffix gives each upload its own address under the type's folder.
        String url = string(R.string.server_address) + "/im/files/" + type + System.nanoTime();
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(file);
        assertEquals(200, put.getResponseCode());
        JsonObject message = new JsonObject();
        message.addProperty("from", String.valueOf(peer.uid()));
        message.addProperty("to", "10004");
        message.addProperty("type", type);
        message.addProperty("remoteUrl", url);
        // The length sent is always 3, whatever the size of the file.
        message.addProperty("length", 3);
        message.addProperty("userData", userData);
        peer.call("/im/send", message.toString());
    }

    @Test
    public void aReceivedTextIsCopiedAndDeleted() {
        logIn("13800000004");
        OtherDevice peer = OtherDevice.logIn("13800000001");
        // The message carries the peer's sender info as its userData.
        peer.sendText(10004, "明天七点", peer.senderInfo());
        openChat();
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        View text = rowOf(0).findViewById(R.id.message_text);

        // Entry 0 of a text's menu copies it and shows a toast.
        menu(text, 0);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("明天七点", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.success_copy), toast());

        // Entry 1 deletes it from the list and from the store.
        menu(text, 1);
        assertEquals(0, rows.getAdapter().getItemCount());
        assertNull(stored());
    }

    @Test
    public void anImageAndALocationOpenTheirScreens() throws IOException {
        logIn("13800000004");
        OtherDevice peer = OtherDevice.logIn("13800000001");
        // A location travels as a text whose userData msgType marks it as one; the coordinates are
        // strings in the JSON.
        peer.sendText(10004, "{\"latitude\":\"22.504\",\"longitude\":\"113.953\",\"address\":\"深圳湾公园\"}",
                userData(peer, "msgType", "\"msgType://Location\""));
        // Four bytes that start a PNG file, with width 120 and height 90 given in imageInfo.
        sendFile(peer, "IMAGE", new byte[]{(byte) 0x89, 'P', 'N', 'G'}, userData(peer, "imageInfo",
                "{\"img_w\":\"120\",\"img_h\":\"90\",\"is_gif\":\"0\"}"));
        ChatActivity chat = openChat();
        waitFor(() -> rows.getAdapter().getItemCount() == 2);

        rowOf(3).findViewById(R.id.location_img).performClick();
        LocationDetailActivity location = next(chat, LocationDetailActivity.class);
        assertEquals(22.504, location.getIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(113.953, location.getIntent().getDoubleExtra("longitude", 0), 1e-9);

        // The image is the second stored message; its local path fills in as the file downloads.
        String image = stored().get(1).localPath;
        // Waits until all four bytes are written, so the row has a local file to open.
        waitFor(() -> new File(image).length() == 4);
        rowOf(1).findViewById(R.id.message_img).performClick();
        Intent photo = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("file://" + image, photo.getStringExtra("image_url"));
        // Without its local file, the received image opens from its remote address.
        assertTrue(new File(image).delete());
        rowOf(1).findViewById(R.id.message_img).performClick();
        String remote = shadowOf(chat).getNextStartedActivity().getStringExtra("image_url");
        assertTrue(remote, remote.startsWith(string(R.string.server_address) + "/im/files/IMAGE"));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aDateRequestIsPushedAsACardThatOpensTheDateToAccept() {
        logIn("13800000001");
        MainActivity main = startFromLauncher();
        OtherDevice he = OtherDevice.logIn("13800000004");
        // 86400000 ms is 24 hours, so the date is set for this time tomorrow.
        long time = System.currentTimeMillis() + 86400000L;
        he.call("/dating/add", OtherDevice.form("uid", "10001", "leave_message", "一起吧", "project", "Dinner",
                "dating_time", String.valueOf(time), "time_length", "2", "address", "海岸城购物中心",
                "longitude", "113.9365", "latitude", "22.5175"));
        // Runs the service that turns the pushed date request into a notification.
        runNotificationService();
        assertEquals("阿杰向你发起了一个约会申请", noticeText(notifications().get(0)));

        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
        pass(0);
        View conversation = row(main.findViewById(R.id.recyclerview), 0);
        assertEquals("阿杰", text(conversation, R.id.title));
        conversation.performClick();
        ChatActivity chat = next(main, ChatActivity.class);
        rows = chat.findViewById(R.id.swiperefresh).findViewById(R.id.recyclerview);
        // Type 8 is the date card.
        View card = rowOf(8);
        assertEquals(string(R.string.dating_theme_format, "Dinner"), text(card, R.id.dating_project));
        assertEquals(DateUtil.formatDate(new Date(time), DateUtil.dateMinuteFormat), text(card, R.id.dating_time));
        assertEquals(string(R.string.address_format, "海岸城购物中心"), text(card, R.id.address));

        card.findViewById(R.id.message_content_lay).performClick();
        DatingDetailedActivity detail = next(chat, DatingDetailedActivity.class);
        // The detail loads the date from the server, so the test waits for the sender's name
        // first.
        waitFor(() -> text(detail, R.id.nickname).equals("阿杰"));
        click(detail, R.id.agree);
        assertEquals(string(R.string.already_agree), text(detail, R.id.dating_status));
        // The sender's list of sent dates shows status 1 once the receiver has agreed.
        waitFor(() -> he.call("/dating/list", OtherDevice.form("type", "send")).getAsJsonArray().get(0)
                .getAsJsonObject().get("datingStatus").getAsInt() == 1);
    }

    @Test
    public void aVoiceIsPlayedAndMarkedHeardAndTheEarpieceIsChosenFromItsMenu() throws IOException {
        logIn("13800000004");
        OtherDevice peer = OtherDevice.logIn("13800000001");
        // "#!AMR\n" is six bytes, the fileSize given in its userData; the key name voiceIndo is
        // used as it stands.
        sendFile(peer, "VOICE", "#!AMR\n".getBytes(), userData(peer, "voiceIndo",
                "{\"duration\":\"3\",\"fileSize\":\"6\"}"));
        openChat();
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        String path = stored().get(0).localPath;
        // Waits for all six bytes to be downloaded before the player is given media info for that
        // path.
        waitFor(() -> new File(path).length() == 6);
        // Robolectric's player needs media info for the path before it can play; 3000 ms makes
        // playback end after three seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View voice = rowOf(2);
        assertEquals(View.VISIBLE, voice.findViewById(R.id.unread_dot).getVisibility());

        voice.findViewById(R.id.voice_message).performClick();
        assertTrue(AudioPlayer.getInstance().isPlaying());
        // Playing marks the voice read in the store and hides the row's unread dot.
        assertTrue(stored().get(0).voiceIsRead);
        assertEquals(View.GONE, rowOf(2).findViewById(R.id.unread_dot).getVisibility());
        pass(3000);
        assertFalse(AudioPlayer.getInstance().isPlaying());

        // Entry 0 of a voice's menu switches playback to the earpiece, which the next play shows
        // as MODE_IN_COMMUNICATION.
        menu(rowOf(2).findViewById(R.id.voice_message), 0);
        rowOf(2).findViewById(R.id.voice_message).performClick();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        pass(3000);
        // The audio mode goes back to normal once the three seconds of playback end.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void aTextThatFailedWhileOfflineIsResent() throws IOException {
        logIn("13800000004");
        // Waits for the IM connection before going offline, so the send starts from a connected
        // session.
        waitFor(() -> IMCoreHelper.getConnectState() == ECDevice.ECConnectState.CONNECT_SUCCESS);
        ChatActivity chat = openChat();
        StandInServer.setReachable(false);
        type(chat, R.id.message_content, "收到吗");
        click(chat, R.id.send_message);
        // The sent row shows its fail icon once the send has failed.
        waitFor(() -> rowOf(0).findViewById(R.id.message_send_fail).getVisibility() == View.VISIBLE);
        StandInServer.setReachable(true);

        rowOf(0).findViewById(R.id.message_send_fail).performClick();
        assertEquals(string(R.string.resend_message_tips), dialogMessage());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The resent text reaches 10001's IM queue on the server.
        waitFor(() -> StandInServer.imQueue(10001).size() == 1);
        assertEquals("收到吗", StandInServer.imQueue(10001).get(0).get("text").getAsString());
        waitFor(() -> rowOf(0).findViewById(R.id.message_send_fail).getVisibility() == View.GONE);
        // Resending reuses the failed row and its stored message rather than adding new ones.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(1, stored().size());
    }
}
