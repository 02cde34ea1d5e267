/*
 * Tests the logged-in user's own profile screen: the header fields, the menu entries, cover
 * upload, adding and deleting photos, the grid with eight photos, and a destroyed screen ignoring
 * later user changes. `image()` writes a real PNG file. `pickAndCrop` drives the source dialog,
 * the gallery result and the uCrop result through the Robolectric shadow, so the app's own upload
 * code runs. Each test reads the server's copy of user 10004 back through `StandInServer.user`.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.PictureAdd;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.Picture;
import com.google.gson.JsonArray;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.StandInServer;

public class MyProfileActivityTest extends AppTestCase {

    /** A picture as the gallery or the camera leaves it. */
    static File image() throws IOException {
        // The temp file is deleted on JVM exit. A real 50×40 RGB image is written so any decoder
        // reading the picked file gets valid PNG data.
        File file = File.createTempFile("picked", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Picks "gallery" in the source dialog of screen, a picture there, and crops it. */
    static void pickAndCrop(Activity screen) throws IOException {
        // Uploads need the app's OSS client, which is set asynchronously after login, so the test
        // waits for it before starting the upload flow.
        waitFor(() -> MyApplication.getInstance().ossClient != null);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity shadow = shadowOf(screen);
        File picked = image();
        Intent gallery = shadow.getNextStartedActivity();
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadow.getNextStartedActivity();
        // uCrop does not run under the test. The test writes the "cropped" file itself at the
        // output URI from the crop intent, then returns that same URI as the crop result.
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Files.copy(picked.toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
    }

    private static JsonArray serverPictures() {
        return StandInServer.user(10004).getAsJsonArray("pictures");
    }

    @Test
    public void theMeTabShowsMyProfileAndItsEntries() {
        logIn("13800000004");
        MyProfileActivity profile = fromMeTab(R.id.personal_lay, MyProfileActivity.class);
        assertEquals("阿杰", text(profile, R.id.nickname));
        assertEquals("工程师", text(profile, R.id.job));
        assertEquals("广东省深圳市", text(profile, R.id.hometown));
        // User 10004 starts with one seeded picture.
        assertEquals(string(R.string.picture_num_format, 1), text(profile, R.id.picture_num));
        click(profile, R.id.edit_user_info);
        next(profile, SettingPersonalInfoActivity.class);
        shadowOf(profile).clickMenuItem(R.id.send_feedback);
        next(profile, FeedbackActivity.class);
    }

    @Test
    public void aCroppedCoverIsUploadedAndSet() throws IOException {
        logIn("13800000004");
        MyProfileActivity profile = open(MyProfileActivity.class);
        // The cover menu item opens the source dialog that `pickAndCrop` answers.
        shadowOf(profile).clickMenuItem(R.id.update_front_cover_photos);
        pickAndCrop(profile);
        waitFor(() -> string(R.string.modify_success).equals(toast()));
        String cover = StandInServer.user(10004).get("frontCover").getAsString();
        assertTrue(cover, cover.startsWith("front_cover/10004/"));
        // The locally kept user holds the same key the server stored, so the screen and the server
        // agree.
        assertEquals(cover, AppConfig.getUser().frontCover);
    }

    @Test
    public void photosAreAddedFromTheChooserAndDeletedByLongPress() throws IOException {
        logIn("13800000004");
        MyProfileActivity profile = open(MyProfileActivity.class);
        waitFor(() -> MyApplication.getInstance().ossClient != null);
        GridView grid = profile.findViewById(R.id.imgs_grid);
        // The grid holds one picture plus an add cell, so position 1 is the add cell, which opens
        // the photo chooser.
        grid.performItemClick(null, 1, 1);
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        assertEquals(PhotoChoserActivity.class.getName(), chooser.getComponent().getClassName());
        ArrayList<String> paths = new ArrayList<>(List.of(image().getPath()));
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("photo_paths", paths));
        waitFor(() -> serverPictures().size() == 2);
        // Two pictures plus the add cell make 3 grid items.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        assertEquals(string(R.string.picture_num_format, 2), text(profile, R.id.picture_num));
        // Index 0 on the server is the newly added picture, so the server lists pictures newest
        // first.
        assertTrue(serverPictures().get(0).getAsJsonObject().get("path").getAsString().startsWith("picture/10004/"));

        // A long press on position 0 targets the newest picture, and the dialog's positive button
        // confirms the delete.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertEquals(1, serverPictures().size());
        // Only the seeded picture remains, and the grid drops back to one picture plus the add
        // cell.
        assertEquals("picture/seed10004.png", serverPictures().get(0).getAsJsonObject().get("path").getAsString());
    }

    @Test
    public void eightPhotosLeaveNoAddCell() {
        logIn("13800000004");
        List<Picture> pictures = new ArrayList<>();
        // Seven uploads plus the seeded picture make eight.
        for (int i = 0; i < 7; i++) {
            Picture picture = new Picture();
            picture.path = "picture/10004/" + i + ".jpg";
            pictures.add(picture);
        }
        new PictureAdd().uploadPictures(pictures);
        waitFor(() -> serverPictures().size() == 8);
        // Logging in again reloads the user, so the locally kept picture list has all 8 before the
        // screen opens.
        logIn("13800000004");
        waitFor(() -> AppConfig.getUser().pictures.size() == 8);
        MyProfileActivity profile = open(MyProfileActivity.class);
        GridView grid = profile.findViewById(R.id.imgs_grid);
        // With eight pictures the grid shows no add cell, so position 7 is a photo and opens the
        // pager at index 7.
        assertEquals(8, grid.getAdapter().getCount());
        grid.performItemClick(null, 7, 7);
        Intent pager = shadowOf(profile).getNextStartedActivity();
        assertEquals(PhotoViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(7, pager.getIntExtra("position", -1));
    }

    @Test
    public void aClosedScreenNoLongerFollowsChangesToMe() {
        logIn("13800000004");
        ActivityController<MyProfileActivity> closed = Robolectric.buildActivity(MyProfileActivity.class).setup();
        // The screen is taken through pause, stop and destroy before the nickname changes.
        closed.pause().stop().destroy();
        SettingPersonalInfoActivity edit = open(SettingPersonalInfoActivity.class);
        type(edit, R.id.nickname, "阿杰杰");
        click(edit, R.id.submit);
        waitFor(edit::isFinishing);
        // The destroyed screen still shows the old nickname, so it no longer updates on user
        // changes.
        assertEquals("阿杰", text(closed.get(), R.id.nickname));
    }
}
