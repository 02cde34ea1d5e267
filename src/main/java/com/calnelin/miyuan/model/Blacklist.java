package com.calnelin.miyuan.model;

/**
 * <p> 描述：黑名单
 */
public class Blacklist {
    /**
     * id : 1
     * uid : 10000115
     * sex : 0
     * birthday : 345168000000
     * blackTime : 1551603748228
     */

    public int id;
    public int uid;
    public String nickname;
    public String avatarUrl;
    public int sex;
    /**
     * Long, because values like 1551603748228 exceed int range.
     */
    public long birthday;
    public long blackTime;
}
