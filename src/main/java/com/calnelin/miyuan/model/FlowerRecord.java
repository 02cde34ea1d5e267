package com.calnelin.miyuan.model;

/**
 * <p> 描述：鲜花送花记录
 */
public class FlowerRecord {
    /**
     * id : 1
     * uid : 10000000
     * createTime : 1539347960000
     * flowerName : 玫瑰
     * flowerStory : 玫瑰作为象征，在不同的国家和地区，所赋予的含义各有不同，并被定为不同的花语。最为大家所知的，是代表了爱情和喜悦。
     * flowerImg : null
     */

    public int id;
    public int uid;
    public String nickname;
    public String avatarUrl;
    /**
     * Long, because values like 1539347960000 exceed int range.
     */
    public long createTime;
    public String flowerName;
    public String flowerStory;
    /**
     * Can be null, as in the sample.
     */
    public String flowerImg;
}
