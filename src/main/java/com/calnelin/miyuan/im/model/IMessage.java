package com.calnelin.miyuan.im.model;

import android.content.ContentValues;

import com.calnelin.miyuan.model.User;

import java.io.Serializable;

/**
 * <p> 描述：聊天消息
 * <p> One row of the message table. Its JSON (Gson, keys = field names) is also the push payload,
 * e.g. {"msgId":"...","sender":"10000005","msgType":0,"content":"hi","serverTime":1537250101000,
 * "sendUser":{"uid":10000005,"sex":1,"nickname":"...","avatarUrl":"...","birthday":0}}.
 * msgType: 0 text, 1 image, 2 voice, 3 location, 4 sticker, 5 tag, 6 voice call, 8 dating.
 */
public class IMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    public int id;
    public String msgId;
    public String sessionId;
    public int msgType;
    public long createTime;
    public long serverTime;
    public String content;
    /**
     * Ordinal of the IM SDK's ECMessage.MessageStatus.
     */
    public int status;
    public boolean isSend;
    public String sender;
    public String recipients;
    public boolean isRead;
    public String fileUrl;
    public String localPath;
    public int duration; // 语音时长（秒）
    public int boxType;
    public double latitude;
    public double longitude;
    public String address;
    public int imgW;
    public int imgH;
    public long fileSize;
    public String fileName;
    public boolean isGif;
    public boolean voiceIsRead;
    public int stickerId;
    public int stickerPackId;
    public String stickerUri;
    public String stickerAnimatedUri;
    public String stickerPreviewUri;
    /**
     * 0 not answered, 1 cancelled, 2 refused, 3 talked for voiceCallDuration.
     */
    public int voiceCallStatus;
    public String voiceCallDuration;
    public boolean isLocking;
    public String datingProject;
    public long datingTime;
    public int datingId;
    public int tagType;

    /**
     * Sender shown on the row: filled from the contact (or the logged-in user) when read, not
     * stored.
     */
    public int uid;
    public String nickname;
    public String faceUrl;
    /**
     * The sender as the push payload carries it.
     */
    public User sendUser;

    /**
     * conversation_id is left to the store, which knows the conversation of sessionId.
     */
    public ContentValues buildContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("msgid", msgId);
        cv.put("msg_type", msgType);
        cv.put("create_time", createTime);
        cv.put("server_time", serverTime);
        cv.put("content", content);
        cv.put("status", status);
        cv.put("is_send", isSend);
        cv.put("sender", sender);
        cv.put("is_read", isRead);
        cv.put("file_url", fileUrl);
        cv.put("local_path", localPath);
        cv.put("duration", duration);
        cv.put("box_type", boxType);
        cv.put("latitude", latitude);
        cv.put("address", address);
        cv.put("longitude", longitude);
        cv.put("img_w", imgW);
        cv.put("img_h", imgH);
        cv.put("file_size", fileSize);
        cv.put("file_name", fileName);
        cv.put("is_gif", isGif);
        cv.put("voice_read", voiceIsRead);
        cv.put("sticker_id", stickerId);
        cv.put("sticker_pack_id", stickerPackId);
        cv.put("sticker_uri", stickerUri);
        cv.put("sticker_animated_uri", stickerAnimatedUri);
        cv.put("sticker_preview_uri", stickerPreviewUri);
        cv.put("voice_call_status", voiceCallStatus);
        cv.put("voice_call_duration", voiceCallDuration);
        cv.put("is_locking", isLocking);
        cv.put("dating_project", datingProject);
        cv.put("dating_time", datingTime);
        cv.put("dating_id", datingId);
        return cv;
    }
}
