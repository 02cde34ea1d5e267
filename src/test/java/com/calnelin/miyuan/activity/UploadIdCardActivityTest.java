/*
 * Tests uploading an ID card from the Me tab: the upload screen is opened from the tab's row, an
 * image is picked and cropped with the profile test's helper, and the server is then expected to
 * hold status 1 while the tab shows the pending text and the row opens nothing more.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

import java.io.IOException;

import standin.StandInServer;

public class UploadIdCardActivityTest extends AppTestCase {

    @Test
    public void anUploadedIdCardIsUnderReviewOnTheMeTab() throws IOException {
        logIn("13800000004");
        // current_tab 3 opens the main screen on the tab that holds the ID card row.
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 3));
        click(main, R.id.id_card_lay);
        UploadIdCardActivity upload = next(main, UploadIdCardActivity.class);
        click(upload, R.id.authenticate);
        MyProfileActivityTest.pickAndCrop(upload);
        // The upload screen closes itself when the server has taken the image.
        waitFor(upload::isFinishing);
        assertEquals(string(R.string.upload_success), toast());
        // Status 1 is the state the tab shows with the authenticate_in text.
        assertEquals(1, StandInServer.user(10004).get("idCardStatus").getAsInt());
        assertEquals(string(R.string.authenticate_in), text(main, R.id.id_card_success_text));
        // Under review, the entry opens nothing.
        click(main, R.id.id_card_lay);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
