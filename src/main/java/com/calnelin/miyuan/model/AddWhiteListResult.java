package com.calnelin.miyuan.model;

/**
 * <p> 描述：添加白名单结果
 */
public class AddWhiteListResult {

    /**
     * uid : 10000000
     * goldCoinNumber : 2000
     */

    public int uid;
    /**
     * Primitive int, so it stays 0 when never set, not null.
     */
    public int goldCoinNumber;
}
