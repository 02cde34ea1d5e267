/*
 * Tests the photo pager opened from a profile's picture grid. User 10001 first adds a second
 * picture, so her profile has two. User 10004 then opens her profile and taps grid item 1. The
 * pager must hold 2 photos and start at index 1, with that item's URL in the intent. After moving
 * to index 0, both page views must show a photo, and a tap on one finishes the viewer.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.PictureAdd;
import com.calnelin.miyuan.model.Picture;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class PhotoViewPagerActivityTest extends AppTestCase {

    @Test
    public void herPhotosFromTheOneTappedOn() {
        logIn("13800000001");
        Picture second = new Picture();
        second.path = "avatar/seed10001.png";
        boolean[] added = {false};
        new PictureAdd() {
            @Override
            public void onSuccess(List<Picture> saved) {
                added[0] = true;
            }
        }.uploadPictures(Collections.singletonList(second));
        // The upload is asynchronous; its success callback sets the flag this waits on.
        waitFor(() -> added[0]);

        logIn("13800000004");
        ProfileActivity profile = DatingApplyActivityTest.profile(10001, "小雨");
        GridView grid = profile.findViewById(R.id.imgs_grid);
        // The grid's row view is passed in, so the click handler gets a real view as well as
        // position 1.
        grid.performItemClick(row(grid, 1), 1, 1);
        PhotoViewPagerActivity viewer = next(profile, PhotoViewPagerActivity.class);
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Index 1 is the seeded picture, so the newly added one sits at index 0.
        assertTrue(viewer.getIntent().getStringArrayListExtra("picture_urls").get(1).contains("/picture/seed10001.png"));
        pager.setCurrentItem(0);
        // The test lets 100 ms pass so the pager settles after the page change, before its
        // children are counted.
        pass(100);
        assertEquals(2, pager.getChildCount());
        PhotoViewActivityTest.shown(pager.getChildAt(1));
        PhotoViewActivityTest.tap(PhotoViewActivityTest.shown(pager.getChildAt(0)));
        assertTrue(viewer.isFinishing());
    }
}
