package com.calnelin.miyuan.model;

/**
 * <p> 描述：送花结果
 */
public class SendFlowerResult {
    /**
     * code : 1
     * surplus : 920
     */

    public int code;
    /**
     * Whole units only, since it is an int.
     */
    public int surplus; // 余额
}
