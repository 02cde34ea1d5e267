/*
 * Tests the feedback form reached from the settings screen. Whitespace-only content is refused
 * with a tip and the form stays open. Real text is sent, the form finishes with a success toast,
 * and exactly one record with that content is stored on the server.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

import standin.StandInServer;

public class FeedbackActivityTest extends AppTestCase {

    @Test
    public void feedbackFromSettingsIsStoredButNotWhenEmpty() {
        logIn("13800000004");
        SettingActivity settings = fromMeTab(R.id.setting_lay, SettingActivity.class);
        click(settings, R.id.feedback_lay);
        FeedbackActivity feedback = next(settings, FeedbackActivity.class);
        // Two spaces count as empty, so the content is checked after trimming, not only for length
        // zero.
        type(feedback, R.id.content, "  ");
        click(feedback, R.id.submit);
        assertEquals(string(R.string.input_feedback_tips), toast());
        assertFalse(feedback.isFinishing());

        type(feedback, R.id.content, "很好用");
        click(feedback, R.id.submit);
        waitFor(feedback::isFinishing);
        assertEquals(string(R.string.feedback_success), toast());
        // One record confirms that the refused blank submit never reached the server.
        assertEquals(1, StandInServer.records("feedback").size());
        assertEquals("很好用", StandInServer.records("feedback").get(0).get("content").getAsString());
    }
}
