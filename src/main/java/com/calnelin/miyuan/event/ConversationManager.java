package com.calnelin.miyuan.event;

/**
 * Told whenever stored conversations change (a message saved or read, a conversation deleted).
 * refresh recounts the unread badge through the one UnreadListener, and reloads the conversation
 * list through StringNotifier, which ConversationFragment listens to. Callbacks run on the
 * caller's thread.
 */
public class ConversationManager {
    private static ConversationManager instance;
    private static UnreadListener listener;

    public static ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager();
        }

        return instance;
    }

    public void setUnreadListener(UnreadListener l) {
        listener = l;
    }

    public void refresh() {
        if (listener != null) {
            listener.updateUnreadBadge();
        }
        StringNotifier.getInstance().notifyString(null);
    }

    public interface UnreadListener {
        void updateUnreadBadge();
    }
}
