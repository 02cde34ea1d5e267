package com.calnelin.miyuan.event;

import com.calnelin.miyuan.im.model.IMessage;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;

/**
 * Single-listener relay. setListener replaces any earlier listener, every notify call is dropped
 * while none is set, and callbacks run synchronously on the caller's thread.
 */
public class MessageNotifier {
    private static MessageNotifier instance;
    private static MessageListener listener;

    public static MessageNotifier getInstance() {
        if (instance == null) {
            instance = new MessageNotifier();
        }

        return instance;
    }

    public void setListener(MessageListener l) {
        listener = l;
    }

    public void notifyMessage(IMessage message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    public void notifyError(ECError error, ECMessage message) {
        if (listener != null) {
            listener.onError(error, message);
        }
    }

    public void notifyTip(String tip) {
        if (listener != null) {
            listener.onTip(tip);
        }
    }

    public void notifyMessageRecall(IMessage message) {
        if (listener != null) {
            listener.onMessageRecall(message);
        }
    }

    /**
     * Implementers must provide all four callbacks, because the relay forwards each kind of event
     * to this one listener.
     */
    public interface MessageListener {
        void onMessage(final IMessage message);
        void onError(ECError error, ECMessage message);
        void onTip(String tip);
        void onMessageRecall(final IMessage message);
    }
}
