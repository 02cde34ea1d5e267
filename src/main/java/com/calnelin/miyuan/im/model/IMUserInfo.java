/*
 * Plain data holder for a sender's profile, with public fields and no behavior.
 */
package com.calnelin.miyuan.im.model;

/**
 * <p> 描述：发送者信息，随每条消息发出
 */
public class IMUserInfo {
    public int uid;
    public int sex;
    public long birthday;
    public String nickname;
    public String faceUrl;
    public String signature;
}
