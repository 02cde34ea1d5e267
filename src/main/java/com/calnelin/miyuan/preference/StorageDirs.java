package com.calnelin.miyuan.preference;

import android.os.Environment;
import android.os.StatFs;

import com.calnelin.miyuan.app.AppConfig;

import java.io.File;

/**
 * The app's folders on external storage (its own files folder there, or internal storage when
 * none is available). Each ensure method creates its folder when missing.
 */
public class StorageDirs {

    public static File ensureRootDir() {
        File root = AppConfig.getContext().getExternalFilesDir(null);
        if (root == null) {
            root = AppConfig.getContext().getFilesDir();
        }
        return ensureDir(root);
    }

    /**
     * Ends with a separator, so callers append a file name directly.
     */
    public static String ensureImageCacheDir() {
        return ensureDir(new File(ensureRootDir(), "image")).getAbsolutePath() + File.separator;
    }

    public static File ensureVoiceCacheDir() {
        return ensureDir(new File(ensureRootDir(), "voice"));
    }

    public static File ensureApkDir() {
        return ensureDir(new File(ensureRootDir(), "apk"));
    }

    public static long getAvailableSizeMb() {
        return new StatFs(ensureRootDir().getAbsolutePath()).getAvailableBytes() / (1024 * 1024);
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static File ensureDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
