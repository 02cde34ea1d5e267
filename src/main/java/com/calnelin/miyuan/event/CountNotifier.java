package com.calnelin.miyuan.event;

import java.util.ArrayList;
import java.util.List;

public class CountNotifier {
    private static CountNotifier instance;
    private static List<CountListener> listeners;

    public static CountNotifier getInstance() {
        if (instance == null) {
            instance = new CountNotifier();
            listeners = new ArrayList<>();
        }
        return instance;
    }

    public void notifyCountChanged(int count, int sticker) {
        if (listeners != null) {
            // The list is iterated directly, so a listener must not add or remove listeners from
            // inside onCountChanged.
            for (CountListener l : listeners) {
                l.onCountChanged(count, sticker);
            }
        }
    }

    /**
     * There is no duplicate check: a listener added twice is called twice and must be removed
     * twice.
     */
    public void addListener(CountListener l) {
        if (listeners != null) {
            listeners.add(l);
        }
    }

    public void removeListener(CountListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    public interface CountListener {
        void onCountChanged(int count, int sticker);
    }
}
