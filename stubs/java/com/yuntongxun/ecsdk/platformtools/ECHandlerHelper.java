// Part of the stand-in for the Yuntongxun ECSDK (IM): runs code on the main thread.
package com.yuntongxun.ecsdk.platformtools;

import android.os.Handler;
import android.os.Looper;

public class ECHandlerHelper {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void postDelayedRunnOnUI(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }
}
