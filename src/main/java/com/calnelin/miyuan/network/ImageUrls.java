package com.calnelin.miyuan.network;

import android.text.TextUtils;

import com.calnelin.miyuan.MyApplication;

/**
 * URLs of OSS objects: the endpoint, then the bucket and the object key (path style), with an
 * image processing query where a variant is wanted.
 */
public class ImageUrls {

    /**
     * The thumbnail variant used for avatars in lists and headers.
     */
    public static String getOssImageUrl(String key) {
        return getOssImageUrlByType(key, 0);
    }

    /**
     * Type 1 is the original image, as the photo viewer shows it; any other type the 300 px wide
     * thumbnail.
     */
    public static String getOssImageUrlByType(String key, int type) {
        return buildUrl(key, type == 1 ? "" : "?x-oss-process=image/resize,w_300");
    }

    public static String getOssWebpUrl(String key) {
        return buildUrl(key, "?x-oss-process=image/format,webp");
    }

    /**
     * Scaled and cropped to fill width x height pixels.
     */
    public static String getOssResizedUrl(String key, int width, int height) {
        return buildUrl(key, "?x-oss-process=image/resize,m_fill,w_" + width + ",h_" + height);
    }

    /**
     * A null or empty key gives an empty URL, and a key that already is a URL (e.g. a third-party
     * avatar) is returned unchanged.
     */
    private static String buildUrl(String key, String process) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        if (key.startsWith("http://") || key.startsWith("https://")) {
            return key;
        }
        return MyApplication.rewriteUrl("http://" + OssConfig.endpoint) + "/" + OssConfig.bucketName
                + "/" + key + process;
    }
}
