/*
 * Tells every registered listener about a changed user, in the order the listeners were added. The
 * list is created with the singleton in getInstance.
 */
package com.calnelin.miyuan.event;

import com.calnelin.miyuan.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserNotifier {
    private static UserNotifier instance;
    private static List<UserListener> listeners;

    public static UserNotifier getInstance() {
        if (instance == null) {
            instance = new UserNotifier();
            listeners = new ArrayList<>();
        }
        return instance;
    }

    public void addListener(UserListener l) {
        if (listeners != null) {
            listeners.add(l);
        }
    }

    public void notifyUserChanged(final User newUser) {
        // A null user is never delivered, and null entries in the list are skipped.
        if (newUser != null && listeners != null && listeners.size() > 0) {
            for (UserListener l : listeners) {
                if (l != null) {
                    l.onUserChanged(newUser);
                }
            }
        }
    }

    /**
     * Removes only the first matching entry. An empty list is left untouched.
     */
    public void removeListener(UserListener l) {
        if (listeners != null && listeners.size() > 0) {
            listeners.remove(l);
        }
    }

    public interface UserListener {
        void onUserChanged(final User user);
    }
}
