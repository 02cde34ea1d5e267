package com.calnelin.miyuan.adapter;

import static com.calnelin.miyuan.receiver.MIPushReceiverTest.payload;
import static com.calnelin.miyuan.receiver.MIPushReceiverTest.push;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.OtherDevice;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.ChatActivity;
import com.calnelin.miyuan.activity.DatingDetailedActivity;
import com.calnelin.miyuan.activity.LocationDetailActivity;
import com.calnelin.miyuan.activity.PhotoViewActivity;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.im.IMCoreHelper;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.preference.AudioPlayer;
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
import java.util.List;

import standin.StandInServer;

public class MessageAdapterTest extends AppTestCase {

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
        throw new AssertionError("no row of type " + type);
    }

    private static List<IMessage> stored() {
        return MessageStore.queryMessages((int) ConversationDao.getIdBySessionId("10001"), 20, 0);
    }

    /** Long-presses a message and picks an item of its menu. */
    private static void menu(View view, int item) {
        assertTrue(view.performLongClick());
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
        pass(0);
    }

    /** The peer's IM: the userData of its messages, with more keys. */
    private static String userData(OtherDevice peer, String key, String json) {
        JsonObject data = new JsonParser().parse(peer.senderInfo()).getAsJsonObject();
        data.add(key, new JsonParser().parse(json));
        return data.toString();
    }

    /** The peer's IM uploads a file as its SDK does and sends it as a message of that type. */
    private static void sendFile(OtherDevice peer, String type, byte[] file, String userData) throws IOException {
        peer.call("/im/login", OtherDevice.form("userid", String.valueOf(peer.uid()), "sig",
                peer.user.get("imSig").getAsString(), "timestamp", peer.user.get("imTimestamp").getAsString()));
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
        message.addProperty("length", 3);
        message.addProperty("userData", userData);
        peer.call("/im/send", message.toString());
    }

    @Test
    public void aReceivedTextIsCopiedAndDeleted() {
        logIn("13800000004");
        OtherDevice peer = OtherDevice.logIn("13800000001");
        peer.sendText(10004, "明天七点", peer.senderInfo());
        openChat();
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        View text = rowOf(0).findViewById(R.id.message_text);

        menu(text, 0);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("明天七点", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(string(R.string.success_copy), toast());

        menu(text, 1);
        assertEquals(0, rows.getAdapter().getItemCount());
        assertNull(stored());
    }

    @Test
    public void anImageALocationAndADatingCardOpenTheirScreens() throws IOException {
        logIn("13800000004");
        OtherDevice peer = OtherDevice.logIn("13800000001");
        peer.sendText(10004, "{\"latitude\":\"22.504\",\"longitude\":\"113.953\",\"address\":\"深圳湾公园\"}",
                userData(peer, "msgType", "\"msgType://Location\""));
        sendFile(peer, "IMAGE", new byte[]{(byte) 0x89, 'P', 'N', 'G'}, userData(peer, "imageInfo",
                "{\"img_w\":\"120\",\"img_h\":\"90\",\"is_gif\":\"0\"}"));
        ChatActivity chat = openChat();
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        push(payload("date", 8, 0, ",\"datingId\":77,\"datingProject\":\"吃饭\",\"address\":\"椰林餐厅\""), false);

        rowOf(3).findViewById(R.id.location_img).performClick();
        LocationDetailActivity location = next(chat, LocationDetailActivity.class);
        assertEquals(22.504, location.getIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(113.953, location.getIntent().getDoubleExtra("longitude", 0), 1e-9);

        String image = stored().get(1).localPath;
        waitFor(() -> new File(image).length() == 4);
        rowOf(1).findViewById(R.id.message_img).performClick();
        Intent photo = shadowOf(chat).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("file://" + image, photo.getStringExtra("image_url"));

        rowOf(8).findViewById(R.id.message_content_lay).performClick();
        Intent dating = shadowOf(chat).getNextStartedActivity();
        assertEquals(DatingDetailedActivity.class.getName(), dating.getComponent().getClassName());
        assertEquals(77, dating.getIntExtra("dating_apply_id", 0));
        assertEquals("receive", dating.getStringExtra("type"));
    }

    @Test
    public void aVoiceIsPlayedAndMarkedHeardAndTheEarpieceIsChosenFromItsMenu() throws IOException {
        logIn("13800000004");
        OtherDevice peer = OtherDevice.logIn("13800000001");
        sendFile(peer, "VOICE", "#!AMR\n".getBytes(), userData(peer, "voiceIndo",
                "{\"duration\":\"3\",\"fileSize\":\"6\"}"));
        openChat();
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        String path = stored().get(0).localPath;
        waitFor(() -> new File(path).length() == 6);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        View voice = rowOf(2);
        assertEquals(View.VISIBLE, voice.findViewById(R.id.unread_dot).getVisibility());

        voice.findViewById(R.id.voice_message).performClick();
        assertTrue(AudioPlayer.getInstance().isPlaying());
        assertTrue(stored().get(0).voiceIsRead);
        assertEquals(View.GONE, rowOf(2).findViewById(R.id.unread_dot).getVisibility());
        pass(3000);
        assertFalse(AudioPlayer.getInstance().isPlaying());

        menu(rowOf(2).findViewById(R.id.voice_message), 0);
        rowOf(2).findViewById(R.id.voice_message).performClick();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        pass(3000);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void aTextThatFailedWhileOfflineIsResent() throws IOException {
        logIn("13800000004");
        waitFor(() -> IMCoreHelper.getConnectState() == ECDevice.ECConnectState.CONNECT_SUCCESS);
        ChatActivity chat = openChat();
        StandInServer.setReachable(false);
        type(chat, R.id.message_content, "收到吗");
        click(chat, R.id.send_message);
        waitFor(() -> rowOf(0).findViewById(R.id.message_send_fail).getVisibility() == View.VISIBLE);
        StandInServer.setReachable(true);

        rowOf(0).findViewById(R.id.message_send_fail).performClick();
        assertEquals(string(R.string.resend_message_tips), dialogMessage());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> StandInServer.imQueue(10001).size() == 1);
        assertEquals("收到吗", StandInServer.imQueue(10001).get(0).get("text").getAsString());
        waitFor(() -> rowOf(0).findViewById(R.id.message_send_fail).getVisibility() == View.GONE);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(1, stored().size());
    }
}
