// Stand-in for the Xiaomi app-store update check (not served; the store is not rebuilt): every
// check answers "no update" to the listener, so nothing is ever offered or downloaded.
package com.xiaomi.market.sdk;

import android.content.Context;

public class XiaomiUpdateAgent {
    /** The status for "no update" (0 would mean an update is offered). */
    private static final int STATUS_NO_UPDATE = 1;

    private static XiaomiUpdateListener listener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(XiaomiUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        if (listener != null) {
            listener.onUpdateReturned(STATUS_NO_UPDATE, null);
        }
    }

    /** Would download and install the offered update; no update is ever offered. */
    public static void arrange() {
    }
}
