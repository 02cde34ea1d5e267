/*
 * Tests the voice call screen. An outgoing call from the chat menu leaves a record in the chat
 * and, for a non-member, ends at the membership dialog after three seconds; a pushed call starts
 * the screen in incoming mode, a second push while it rings starts nothing, and answering asks to
 * join. The call buttons are driven through check() and the dialogs through press(), each of which
 * runs the queued work. The last test plays the call on a silenced phone with a strict player.
 */
package com.calnelin.miyuan.activity;

import static com.calnelin.miyuan.im.IMessageHelperTest.notifications;
import static com.calnelin.miyuan.receiver.MIPushReceiverTest.payload;
import static com.calnelin.miyuan.receiver.MIPushReceiverTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

public class VoipVoiceCallActivityTest extends AppTestCase {

    /** The call buttons are check boxes that act when checked; they have no click listener. */
    private static void check(Activity call, int id) {
        call.findViewById(id).performClick();
        // Runs the work the checked box posts.
        pass(0);
    }

    private static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        // Clicks a button of the dialog now showing and runs what it posts.
        pass(0);
    }

    @Test
    public void aNonMemberCallsFromTheChatMenuAndReachesTheMembershipDialog() {
        logIn("13800000001");
        ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("user_id", 10004).putExtra("nickname", "阿杰"));
        shadowOf(chat).clickMenuItem(R.id.voip_voice_call);
        RecyclerView rows = chat.findViewById(R.id.swiperefresh).findViewById(R.id.recyclerview);
        View record = row(rows, 0).findViewById(R.id.message_text);
        // The chat shows the unanswered call record as soon as the call starts.
        assertEquals(string(R.string.voip_opposite_not_answer), ((TextView) record).getText().toString());

        VoipVoiceCallActivity call = next(chat, VoipVoiceCallActivity.class);
        assertEquals("阿杰", text(call, R.id.nickname));
        Dialog loading = dialog();
        // For 2.9 s the loading dialog stays the one showing; at 3 s it is replaced by the
        // membership tip.
        pass(2900);
        assertSame(loading, dialog());
        pass(100);
        assertEquals(string(R.string.chat_open_member_tips_tp_frmale), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        next(call, MemberCenterActivity.class);
        // The call screen finishes 1.2 s after the member center is opened.
        pass(1200);
        assertTrue(call.isFinishing());
    }

    @Test
    public void aPushedCallRingsAndAnsweringItAsksANonMemberToJoin() {
        logIn("13800000004");
        startFromLauncher();
        push(payload("call", 6, 0, ""));
        // A call push raises no notification; it starts the call screen directly.
        assertTrue(notifications().isEmpty());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The default of true means a missing extra also fails: the screen must be told explicitly
        // that the call is incoming.
        assertFalse(started.getBooleanExtra("extra_outgoing_call", true));
        // Robolectric only records started activities, so the call screen is built from the
        // recorded intent.
        VoipVoiceCallActivity call = Robolectric.buildActivity(VoipVoiceCallActivity.class, started).setup().get();
        assertEquals("小雨", text(call, R.id.nickname));
        assertEquals(string(R.string.we_invited_you_to_a_voice_chat), text(call, R.id.call_tips));
        assertEquals(View.VISIBLE, call.findViewById(R.id.answer_control_lay).getVisibility());

        push(payload("call2", 6, 0, ""));
        // While a call screen is up, a second call push starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        check(call, R.id.call_answer);
        assertEquals(string(R.string.chat_open_member_tips_to_male), dialogMessage());
        // Declining membership leaves the call ringing; only hanging up closes it.
        press(DialogInterface.BUTTON_NEGATIVE);
        pass(1200);
        assertFalse(call.isFinishing());
        check(call, R.id.call_hangup);
        pass(1200);
        assertTrue(call.isFinishing());
    }

    @Test
    public void aCallOnASilencedPhoneCloses() {
        // The device's player: a call in a state that does not allow it throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        // The test passes if starting and destroying the screen throw nothing on a ring volume of
        // 0.
        Robolectric.buildActivity(VoipVoiceCallActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                VoipVoiceCallActivity.class).putExtra("user_id", 10001)).setup().destroy();
    }
}
