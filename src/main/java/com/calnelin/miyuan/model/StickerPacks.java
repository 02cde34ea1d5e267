/*
 * Describes one sticker pack and flattens its scalar fields into ContentValues, one key per
 * column, for a database row. stickersModels is never put into those values, so the pack's
 * stickers need rows of their own, which Sticker.buildContentValues builds with pack_id set.
 */
package com.calnelin.miyuan.model;

import android.content.ContentValues;

import java.io.Serializable;
import java.util.List;

/**
 * <p> 描述：贴纸包
 */
public class StickerPacks implements Serializable {

    /**
     * Fixed version id, so serialized packs keep the same id even after fields change.
     */
    private static final long serialVersionUID = 1L;
    //    {
//        "id": 456,
//        "name": "玲花表情包",
//        "description": "活泼可爱的玲花",
//        "price": 0,
//        "isFeatured": false,
//        "isDefault": false,
//        "isMember":false,
//        "previewUri":"file:///storage/emulated/0/img.png",  // 预览图
//        "tabIconUri":"file:///storage/emulated/0/tabIcon.png", // tab按钮上的图标
//        "sticker_id_list": "121,122,123,124"
//        "updatedTime": 987654321,
//        "stickers": [
//            {
//                "id": 13123,
//                "packId": 123,
//                "uri": "file:///storage/emulated/0/faceu_camera/face_rabbit.ktx",
//                "animatedUri": null,
//                "previewUri": "file:///storage/emulated/0/faceu_camera/face_rabbit.jpg"
//            },
    public int id;
    public String name;
    public String artist;
    public String description;
    public String thumbnail;
    public String previewUri;
    public String tabIconUri;
    public double price;
    public boolean isFeatured; // 精选
    public String copyrights;
    public boolean isDefault;
    public boolean isMember;    // 是否是会员才能用,默认为false
    public long updatedTime;
    /**
     * The ids are kept as one comma-separated string, as in the sample "121,122,123,124", and
     * stored unparsed under sticker_id_list.
     */
    public String stickerIdList;
    public List<Sticker> stickersModels;

    /**
     * Builds a new ContentValues on each call, with each field renamed to snake_case; the booleans
     * and the double price keep their types, and null strings are stored as null.
     */
    public ContentValues buildContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        cv.put("artist", artist);
        cv.put("description", description);
        cv.put("thumbnail", thumbnail);

        cv.put("preview_uri", previewUri);
        cv.put("tab_icon_uri", tabIconUri);

        cv.put("price", price);
        cv.put("is_featured", isFeatured);
        cv.put("copyrights", copyrights);
        cv.put("is_default", isDefault);
        cv.put("is_member", isMember);
        cv.put("updated_time", updatedTime);
        cv.put("sticker_id_list", stickerIdList);
        return cv;
    }
}
