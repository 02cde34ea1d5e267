package com.calnelin.miyuan.preference;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calnelin.miyuan.app.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares picked images for sending: the results are new files in the image cache folder, and
 * null stands for a source that could not be read or written.
 */
public class BitmapUtils {
    /**
     * Longest side kept when compressing; larger images are halved until they fit.
     */
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    /**
     * Reads only the size and MIME type (outWidth, outHeight, outMimeType).
     */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    public static CompressedImage compressToJpeg(String path) {
        BitmapFactory.Options options = decodeBounds(path);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        File target = new File(StorageDirs.ensureImageCacheDir() + AppConfig.generateUuid() + ".jpg");
        try (OutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            bitmap.recycle();
        }
        return toCompressedImage(target, false);
    }

    /**
     * GIFs are copied byte for byte so their frames stay.
     */
    public static CompressedImage copyGif(String path) {
        File target = new File(StorageDirs.ensureImageCacheDir() + AppConfig.generateUuid() + ".gif");
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return toCompressedImage(target, true);
    }

    private static CompressedImage toCompressedImage(File file, boolean isGif) {
        CompressedImage image = new CompressedImage();
        image.path = file.getAbsolutePath();
        image.size = (int) file.length();
        image.isGif = isGif;
        return image;
    }
}
