package com.calnelin.miyuan.im.model;

import android.content.ContentValues;

/**
 * <p> 描述：联系人
 */
public class Contact {
    public int id;
    public int uid;
    public int sex;
    public String rename;
    public String nickname;
    public String faceUrl;
    public long birthday;
    /**
     * 0 an ordinary user, 1 the team account.
     */
    public int type;

    /**
     * id is left out, so the table numbers new rows itself.
     */
    public ContentValues buildContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("sex", sex);
        cv.put("rename", rename);
        cv.put("nickname", nickname);
        cv.put("face_url", faceUrl);
        cv.put("birthday", birthday);
        cv.put("type", type);
        return cv;
    }
}
