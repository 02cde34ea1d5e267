/*
 * Holds one sticker's id, the id of its pack and its file URIs, and turns them into ContentValues
 * for a database row.
 */
package com.calnelin.miyuan.model;

import android.content.ContentValues;

/**
 * <p> 描述：贴纸
 */
public class Sticker {
    //    {
//        "id": 13123,
//        "packId": 123,
//        "uri": "file:///storage/emulated/0/faceu_camera/face_rabbit.ktx",
//        "animatedUri": null,
//        "previewUri": "file:///storage/emulated/0/faceu_camera/face_rabbit.jpg"
//    },

    public int id;
    public int packId;
    public String uri; // 贴纸的uri,必须全路径
    public String animatedUri;
    public String previewUri;

    /**
     * Each call returns a new ContentValues keyed by snake_case column names, so packId becomes
     * pack_id; a null URI such as the sample's animatedUri is stored as a null value.
     */
    public ContentValues buildContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("pack_id", packId);
        cv.put("uri", uri);
        cv.put("animated_uri", animatedUri);
        cv.put("preview_uri", previewUri);
        return cv;
    }
}
