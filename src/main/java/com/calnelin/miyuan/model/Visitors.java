package com.calnelin.miyuan.model;

/**
 * <p> 描述：访客
 */
public class Visitors {
    /**
     * id : 1
     * uid : 10000003
     * sex : 1
     * city : 门头沟区 北京市
     * visitorsTime : 1536723383000
     */

    public int id;
    public int uid;
    public String nickname;
    public String avatarUrl;
    public int sex;
    /**
     * The sample puts the district first and then the city, separated by a space, unlike
     * Picture.city.
     */
    public String city;
    public long visitorsTime;
    public long birthday;
    public String signature;
}
