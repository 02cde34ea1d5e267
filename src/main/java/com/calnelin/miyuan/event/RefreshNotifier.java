/*
 * Broadcasts a refresh event to a list of listeners that is created together with the singleton in
 * getInstance. Listeners run in the order added, and a duplicate is called once per entry.
 */
package com.calnelin.miyuan.event;

import java.util.ArrayList;
import java.util.List;

public class RefreshNotifier {
    private static RefreshNotifier instance;
    private static List<RefreshListener> listeners;

    public static RefreshNotifier getInstance() {
        if (instance == null) {
            instance = new RefreshNotifier();
            listeners = new ArrayList<>();
        }
        return instance;
    }

    public void addListener(RefreshListener l) {
        if (listeners != null) {
            listeners.add(l);
        }
    }

    /**
     * Adding or removing a listener from inside onRefresh changes the ArrayList during its
     * for-each loop, which throws ConcurrentModificationException.
     */
    public void notifyRefresh() {
        if (listeners != null) {
            for (RefreshListener l : listeners) {
                l.onRefresh();
            }
        }
    }

    /**
     * Removes only the first matching entry.
     */
    public void removeListener(RefreshListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    public interface RefreshListener {
        void onRefresh();
    }
}
