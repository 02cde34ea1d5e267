package com.calnelin.miyuan.model;

/**
 * <p> 描述：赚钱账单
 */
public class MakeMoneyBill {

    /**
     * id : 1
     * title : 聊天,可领取
     * money : 1
     * billType : 0
     * createTime : 1542004004000
     */

    public int id;
    public String title; // 聊天,可领取
    /**
     * A double, so equality checks on amounts can fail after arithmetic.
     */
    public double money;
    public int billType;
    public long createTime;
}
