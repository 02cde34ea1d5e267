package com.calnelin.miyuan.im.model;

import java.util.Map;

/**
 * <p> 描述：消息附带的用户数据（ECMessage.userData 的 JSON）
 * <p> e.g. {"msgType":"msgType://Sticker","userInfo":{...},"imageInfo":{"img_w":"640",...}}.
 * msgType is null for plain text, image and voice.
 */
public class IMUserData {
    public String msgType;
    public IMUserInfo userInfo;
    /**
     * img_w, img_h, thumbnail, is_gif (values are strings).
     */
    public Map<String, String> imageInfo;
    /**
     * duration, fileSize (values are strings).
     */
    public Map<String, String> voiceIndo;
}
