package com.calnelin.miyuan.model;

/**
 * <p> 描述：订单支付结果
 */
public class OrderPay {
    // "payPlatform": "ALIPAY",
    // "orderNum": "644055299976450049",

    public String payPlatform;
    /**
     * A String, like the long sample number.
     */
    public String orderNum;
    public String payInfo;
}
