/*
 * Passes each change of status, given as an id and its new status, to every registered listener in
 * the order they were added, on the caller's thread. The listener list is created together with
 * the single instance.
 */
package com.calnelin.miyuan.event;

import java.util.ArrayList;
import java.util.List;

public class DatingStatusNotifier {
    private static DatingStatusNotifier instance;
    private static List<DatingStatusListener> listeners;

    public static DatingStatusNotifier getInstance() {
        if (instance == null) {
            instance = new DatingStatusNotifier();
            listeners = new ArrayList<>();
        }
        return instance;
    }

    public void notifyDatingStatusChanged(int id, int datingStatus) {
        if (listeners != null) {
            // The list is iterated directly, so a listener must not add or remove listeners from
            // inside onDatingStatusChanged.
            for (DatingStatusListener l : listeners) {
                l.onDatingStatusChanged(id, datingStatus);
            }
        }
    }

    public void addListener(DatingStatusListener l) {
        if (listeners != null) {
            // Duplicates are not checked, so a listener added twice is called twice per change.
            listeners.add(l);
        }
    }

    public void removeListener(DatingStatusListener l) {
        if (listeners != null) {
            // Only the first matching entry is removed, so a listener added twice stays registered
            // once.
            listeners.remove(l);
        }
    }

    public interface DatingStatusListener {
        void onDatingStatusChanged(int id, int datingStatus);
    }
}
