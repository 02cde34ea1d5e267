package com.calnelin.miyuan.model;

/**
 * <p> 描述：豆币购买状态
 */
public class BeansCoinPayStatus {

    /**
     * bensNum : 0
     */

    public int bensNum;
}
