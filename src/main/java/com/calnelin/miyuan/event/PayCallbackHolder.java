package com.calnelin.miyuan.event;

/**
 * Holds the screen waiting for a WeChat Pay result. The WeChat pay callback activity fetches it
 * with getPayResultListener and hands it the response's error code (0 paid, -1 error, -2
 * cancelled).
 */
public class PayCallbackHolder {
    private static PayCallbackHolder instance;
    private static PayResultListener listener;

    public static PayCallbackHolder getInstance() {
        if (instance == null) {
            instance = new PayCallbackHolder();
        }

        return instance;
    }

    public void setPayResultListener(PayResultListener l) {
        listener = l;
    }

    public PayResultListener getPayResultListener() {
        return listener;
    }

    public interface PayResultListener {
        void onPayResult(int errCode);
    }
}
