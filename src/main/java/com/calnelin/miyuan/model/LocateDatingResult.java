package com.calnelin.miyuan.model;

/**
 * <p> 描述：定位
 */
public class LocateDatingResult {
    /**
     * type : 0
     * project : 没参加
     * leaveMessage : 没有参加
     * datingTime : 1536993000000
     * createTime : 1536655960000
     */

    public String type;
    public String project;
    public String leaveMessage;
    public long datingTime;
    public long createTime;
}
