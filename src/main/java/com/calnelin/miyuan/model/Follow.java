/*
 * Describes one followed user's profile summary; followTime is held as a String, unlike the long
 * birthday and lastLoginTime.
 */
package com.calnelin.miyuan.model;

/**
 * <p> 描述：关注
 */
public class Follow {
    /**
     * id : 1
     * uid : 10000005
     * sex : 1
     * followTime : 1537250101000
     */

    public int id;
    public int uid;
    public String nickname;
    public String avatarUrl;
    public int sex;
    public long birthday;
    public long lastLoginTime;
    public String signature;
    public String followTime;
}
