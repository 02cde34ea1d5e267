package com.calnelin.miyuan.event;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * One listener at a time. WeChat login responses arriving while none is set are dropped, and the
 * response object is handed over unchanged.
 */
public class WeChatAuthNotifier {
    private static WeChatAuthNotifier instance;
    private static WeChatAuthListener listener;

    public static WeChatAuthNotifier getInstance() {
        if (instance == null) {
            instance = new WeChatAuthNotifier();
        }

        return instance;
    }

    public void setListener(WeChatAuthListener l) {
        listener = l;
    }

    public void notifyAuthResponse(SendAuth.Resp message) {
        if (listener != null) {
            listener.onAuthResponse(message);
        }
    }

    public interface WeChatAuthListener {
        void onAuthResponse(SendAuth.Resp msg);
    }
}
