/*
 * Tests the full-screen photo viewer opened from a user's avatar on her profile. `shown` waits
 * until a viewer page's progress bar is gone, then requires a visible photo with a drawable. `tap`
 * fires the photo's tap listener directly; the pager test reuses both helpers.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

import uk.co.senab.photoview.PhotoView;

public class PhotoViewActivityTest extends AppTestCase {

    /** The photo of a viewer page, once it shows. */
    static PhotoView shown(View page) {
        waitFor(() -> page.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        PhotoView photo = page.findViewById(R.id.iv_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertTrue(photo.getDrawable() != null);
        return photo;
    }

    static void tap(PhotoView photo) {
        // The registered listener is called directly rather than through touch events. The
        // coordinates 0.5, 0.5 are relative and mean the middle of the photo.
        photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
    }

    @Test
    public void herAvatarFullScreenUntilATap() {
        logIn("13800000004");
        ProfileActivity profile = DatingApplyActivityTest.profile(10001, "小雨");
        click(profile, R.id.head_portrait);
        PhotoViewActivity viewer = next(profile, PhotoViewActivity.class);
        // The intent carries the avatar's full URL, ending in the seeded avatar key of user 10001.
        assertTrue(viewer.getIntent().getStringExtra("image_url").endsWith("/avatar/seed10001.png"));
        // This viewer has a single page, so the activity's decor view serves as the page for
        // `shown`.
        tap(shown(viewer.getWindow().getDecorView()));
        assertTrue(viewer.isFinishing());
    }
}
