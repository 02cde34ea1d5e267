package com.calnelin.miyuan.im.model;

import android.content.ContentValues;

/**
 * <p> 描述：会话
 * <p> One row per peer, keyed by sessionId (the peer's uid). The message triggers keep content,
 * createTime, msgType, unreadCount and msgCount in step with its messages.
 */
public class Conversation {
    public int id;
    public String sessionId;
    public String content;
    public int contactId;
    public int unreadCount;
    public int sendStatus;
    public long createTime;
    public int msgType;
    public int msgCount;
    public int boxType;
    public boolean isLocking;

    /**
     * From the contact, not stored here.
     */
    public int uid;
    public String nickname;
    public String faceUrl;

    /**
     * id is left out, so the table numbers new rows itself.
     */
    public ContentValues buildContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("session_id", sessionId);
        cv.put("content", content);
        cv.put("contact_id", contactId);
        cv.put("unread_count", unreadCount);
        cv.put("msg_status", sendStatus);
        cv.put("create_time", createTime);
        cv.put("msg_type", msgType);
        cv.put("msg_count", msgCount);
        cv.put("box_type", boxType);
        cv.put("is_locking", isLocking);
        return cv;
    }
}
