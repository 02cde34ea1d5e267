/*
 * Carries a result code and two money amounts, both held as doubles so fractional values such as
 * 45.2 fit.
 */
package com.calnelin.miyuan.model;

/**
 * <p> 描述：关于收益，应用广场
 */
public class AppDownloadResult {

    /**
     * code : 1
     * makeMoneyBalance : 45.2
     * thatDayMoney : 15
     */

    public int code;
    public double makeMoneyBalance;
    public double thatDayMoney;
}
