// Part of the stand-in for the Yuntongxun ECSDK (IM): notification options. The stand-in shows
// no notifications of its own (the app shows them), so the options change nothing.
package com.yuntongxun.ecsdk;

public class ECNotifyOptions {

    public void setSilenceEnable(boolean enable) {
    }

    public void enableShake(boolean enable) {
    }

    public void enableSound(boolean enable) {
    }
}
