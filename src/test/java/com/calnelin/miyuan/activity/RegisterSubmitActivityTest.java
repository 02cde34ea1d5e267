/*
 * Tests registration through to the main screen. A new phone number is verified, then the avatar
 * is taken with the camera and cropped by uCrop under the shadow. The form is filled in and
 * submitted, and a dialog is confirmed once the OSS client exists. The main screen then opens with
 * its profile-setup prompt. The stored user must have the typed phone and nickname, with sex 0 for
 * "woman". The bytes at the avatar key's server URL must equal the cropped file's bytes. A second
 * test checks the form's validation order: nickname first, then password, then password match.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.network.OssConfig;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class RegisterSubmitActivityTest extends AppTestCase {

    @Test
    public void aNewPhoneRegistersWithAnAvatarAndLandsOnTheMainScreen() throws IOException {
        EntranceActivity entrance = open(EntranceActivity.class);
        click(entrance, R.id.register);
        CaptchaRequestActivity captcha = next(entrance, CaptchaRequestActivity.class);
        CaptchaRequestActivityTest.verifyPhone(captcha, "13900000001");
        RegisterSubmitActivity register = waitForNext(captcha, RegisterSubmitActivity.class);

        // The avatar: the camera takes a photo into the file it is given, then uCrop crops it.
        click(register, R.id.ci_head);
        AlertDialog source = (AlertDialog) dialog();
        // Item 0 of the source dialog is the camera.
        source.getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(register).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names the file the app expects. The test writes bytes there, as a
        // camera app would.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(photo.getPath()), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // The camera result carries no data intent, so the app must read the file it chose.
        shadowOf(register).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(register).getNextStartedActivity();
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The cropped bytes differ from the camera bytes, so the final byte comparison proves the
        // cropped file was uploaded.
        byte[] avatar = {(byte) 0xFF, (byte) 0xD8, 4, 5, 6};
        write(new File(cropped.getPath()), avatar);
        shadowOf(register).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));

        type(register, R.id.nickname, "小林");
        type(register, R.id.new_password, "secret1");
        type(register, R.id.affirm_password, "secret1");
        register.findViewById(R.id.woman).performClick();
        click(register, R.id.submit);
        // The upload needs the OSS client, so the test waits for it before confirming the dialog
        // that follows submit.
        waitFor(() -> MyApplication.getInstance().ossClient != null);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        MainActivity main = waitForNext(register, MainActivity.class);
        assertEquals(string(R.string.setting_user_info_message), dialogMessage());
        assertEquals("13900000001", AppConfig.getUser().phone);
        assertEquals("小林", AppConfig.getUser().nickname);
        assertEquals(0, AppConfig.getUser().sex);
        String key = AppConfig.getUser().avatarUrl;
        assertTrue(key, key.startsWith("avatar/"));
        // The object is fetched at `server_address`/bucket/key and must match the cropped bytes
        // exactly.
        assertArrayEquals(avatar, get(string(R.string.server_address) + "/" + OssConfig.bucketName + "/" + key));
        assertNotNull(main);
    }

    @Test
    public void theFormNeedsANicknameAndTwoEqualPasswords() {
        // The form is opened directly, with no verified phone, since only field validation is
        // tested.
        RegisterSubmitActivity register = open(RegisterSubmitActivity.class);
        // Each submit shows the first rule the form breaks: an empty nickname, then an empty
        // password, then an empty confirmation that does not match.
        click(register, R.id.submit);
        assertEquals(string(R.string.input_nickname_tips), toast());
        type(register, R.id.nickname, "小林");
        click(register, R.id.submit);
        assertEquals(string(R.string.input_password_tips), toast());
        type(register, R.id.new_password, "secret1");
        click(register, R.id.submit);
        assertEquals(string(R.string.input_password_inconsistent_tips), toast());
    }

    private static void write(File file, byte[] bytes) throws IOException {
        // Try-with-resources closes the stream even if the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies the whole response body into memory.
            in.transferTo(bytes);
            return bytes.toByteArray();
        }
    }
}
