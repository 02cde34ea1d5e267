package com.calnelin.miyuan.model;

import java.io.Serializable;

/**
 * <p> 描述：约会申请返回结果
 */
public class DatingApply implements Serializable {
    /**
     * id : 2
     * uid : 10000003
     * sex : 1
     * project : 吃饭
     * address : 三里屯美味馆
     * datingTime : 1537256263000
     * timeLength : 2小时
     * leaveMessage : 我帅爆啦,约我吗
     * longitude : 138.509904
     * latitude : 39.932274
     */

    public int id;
    public int uid;
    public String avatarUrl;
    public String nickname;
    public int sex;
    public String project;
    public String address;
    /**
     * datingTime and createTime are long, because values like 1537256263000 exceed int range.
     */
    public long datingTime;
    public int timeLength;
    public String leaveMessage;
    public double longitude; // 经度
    public double latitude; // 纬度

    /**
     * 约会状态
     */
    public int datingStatus;
    public long createTime;
}
