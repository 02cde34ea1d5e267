package com.calnelin.miyuan.model;

import java.util.Map;

/**
 * <p> 描述：支付宝支付结果（PayTask.payV2 返回的 Map）
 */
public class PayResult {
    /**
     * "9000" is a completed payment, "8000" one still awaiting confirmation.
     */
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
