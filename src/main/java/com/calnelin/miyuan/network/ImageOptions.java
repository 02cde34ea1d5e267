package com.calnelin.miyuan.network;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * Universal Image Loader display options.
 */
public class ImageOptions {
    /**
     * Local photos in the picker grid: cached in memory only, turned by their EXIF orientation,
     * and the recycled cell is cleared before the next photo loads.
     */
    public static DisplayImageOptions defaultPhotoOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
}
