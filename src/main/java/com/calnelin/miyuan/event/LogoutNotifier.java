/*
 * Relays a logout event to one listener held in a static field. A new listener replaces the old
 * one, and notifying with none set does nothing.
 */
package com.calnelin.miyuan.event;

public class LogoutNotifier {
    private static LogoutNotifier instance;
    private static LogoutListener listener;

    public static LogoutNotifier getInstance() {
        if (instance == null) {
            instance = new LogoutNotifier();
        }

        return instance;
    }

    public void setListener(LogoutListener l) {
        listener = l;
    }

    public void notifyLogout() {
        if (listener != null) {
            listener.onLogout();
        }
    }

    public interface LogoutListener {
        void onLogout();
    }
}
