/*
 * Checks that clearing the cache from the settings empties both cache folders and all three image
 * caches: Universal Image Loader's memory and disk caches and Fresco's bitmap memory cache. Each
 * store is filled under one URL before the screen is opened, and afterwards each is checked to be
 * empty under that URL. Logging in comes first, before the cache folders are made, and the
 * settings are reached through the Me tab row, as a user would reach them.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.preference.StorageDirs;
import com.facebook.common.references.CloseableReference;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class SettingActivityTest extends AppTestCase {

    /**
     * A 4 by 4 ARGB_8888 bitmap, the smallest real image that both memory caches will take.
     */
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void clearCacheEmptiesTheFoldersAndImageCaches() throws IOException {
        logIn("13800000004");
        File picture = new File(StorageDirs.ensureImageCacheDir() + "taken.jpg");
        File voice = new File(StorageDirs.ensureVoiceCacheDir(), "heard.amr");
        // The && stops at the first false, so a file left over from an earlier run makes
        // createNewFile return false and fails the test here, before anything is cleared.
        assertTrue(picture.createNewFile() && voice.createNewFile());
        ImageLoader loader = MyApplication.getInstance().imageLoader;
        String url = "http://img.example/a.png";
        // Both of the loader's caches are keyed by the same URL, so one key is enough to check
        // each of them afterwards.
        loader.getMemoryCache().put(url, bitmap());
        loader.getDiskCache().save(url, new ByteArrayInputStream(new byte[]{1}), null);
        // Fresco decodes natively on a device; here a bitmap is put in its memory cache as it would.
        Uri uri = Uri.parse(url);
        // The key is built the way the pipeline builds it for a request from this URI, so
        // isInBitmapMemoryCache finds it. The last constructor argument is the rotation angle, 0,
        // and the reference hands the bitmap to SimpleBitmapReleaser when it is closed.
        Fresco.getImagePipelineFactory().getBitmapMemoryCache().cache(
                DefaultCacheKeyFactory.getInstance().getBitmapCacheKey(ImageRequest.fromUri(uri), null),
                CloseableReference.of(new CloseableStaticBitmap(bitmap(), SimpleBitmapReleaser.getInstance(),
                        ImmutableQualityInfo.FULL_QUALITY, 0)));
        // Proving the entry is there first means the false result at the end comes from the
        // clearing and not from a key that never matched.
        assertTrue(Fresco.getImagePipeline().isInBitmapMemoryCache(uri));

        SettingActivity settings = fromMeTab(R.id.setting_lay, SettingActivity.class);
        click(settings, R.id.clear_cache_lay);
        // Clearing asks for confirmation first; only the positive button clears.
        assertEquals(string(R.string.clear_cache_tips), dialogMessage());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(string(R.string.clear_cache_success), toast());
        assertFalse(picture.exists());
        assertFalse(voice.exists());
        assertNull(loader.getMemoryCache().get(url));
        assertNull(DiskCacheUtils.findInCache(url, loader.getDiskCache()));
        assertFalse(Fresco.getImagePipeline().isInBitmapMemoryCache(uri));
    }
}
