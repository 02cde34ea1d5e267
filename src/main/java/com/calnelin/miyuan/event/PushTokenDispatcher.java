package com.calnelin.miyuan.event;

/**
 * Holds the one callback that push tokens go to. The push receivers fetch it with getCallback and
 * skip the token while none is set.
 */
public class PushTokenDispatcher {
    private static PushTokenDispatcher instance;
    private static PushCallback callback;

    public static PushTokenDispatcher getInstance() {
        if (instance == null) {
            instance = new PushTokenDispatcher();
        }

        return instance;
    }

    public void setPushCallback(PushCallback c) {
        callback = c;
    }

    public PushCallback getCallback() {
        return callback;
    }

    public interface PushCallback {
        /**
         * type: 1 Getui, 2 MiPush, 3 XG.
         */
        void onPushTokenReceived(int type, String token);
    }
}
