/*
 * Forwards four IM events (a new message, a send result, a finished download and an updated
 * message) to a single listener held in a static field. Every instance therefore shares it,
 * setListener replaces it and null detaches it. Each notify call is dropped while no listener is
 * set.
 */
package com.calnelin.miyuan.event;

import com.calnelin.miyuan.im.model.IMessage;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;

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

    public void notifySendComplete(ECError error, ECMessage message) {
        if (listener != null) {
            listener.onSendComplete(error, message);
        }
    }

    public void notifyDownloadComplete(String msgId) {
        if (listener != null) {
            listener.onDownloadComplete(msgId);
        }
    }

    public void notifyMessageUpdated(IMessage message) {
        if (listener != null) {
            listener.onMessageUpdated(message);
        }
    }

    /**
     * Implementations receive calls on whatever thread called the matching notify method, since
     * forwarding is direct.
     */
    public interface MessageListener {
        void onMessage(final IMessage message);
        void onSendComplete(ECError error, ECMessage message);
        void onDownloadComplete(String msgId);
        void onMessageUpdated(final IMessage message);
    }
}
