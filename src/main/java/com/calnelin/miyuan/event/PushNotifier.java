package com.calnelin.miyuan.event;

/**
 * One listener at a time. Push messages arriving while none is set are dropped, and the message
 * object is handed over unchanged.
 */
public class PushNotifier {
    private static PushNotifier instance;
    private static PushListener listener;

    public static PushNotifier getInstance() {
        if (instance == null) {
            instance = new PushNotifier();
        }

        return instance;
    }

    public void setListener(PushListener l) {
        listener = l;
    }

    public void notifyPush(com.tencent.mm.opensdk.modelmsg.SendAuth.Resp message) {
        if (listener != null) {
            listener.onPush(message);
        }
    }

    public interface PushListener {
        void onPush(com.tencent.mm.opensdk.modelmsg.SendAuth.Resp msg);
    }
}
