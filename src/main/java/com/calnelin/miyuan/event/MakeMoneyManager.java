/*
 * Keeps one static list of BalanceListener objects, created together with the lazily built
 * instance. updateBalance calls each listener in the order added.
 */
package com.calnelin.miyuan.event;

import java.util.ArrayList;
import java.util.List;

/**
 * updateBalance tells every listener that the user's earnings (User.makeMoneyBalance and
 * thatDayMoney) have changed, so screens showing them read them again.
 */
public class MakeMoneyManager {
    private static MakeMoneyManager instance;
    private static List<BalanceListener> listeners;

    public static MakeMoneyManager getInstance() {
        if (instance == null) {
            instance = new MakeMoneyManager();
            listeners = new ArrayList<>();
        }
        return instance;
    }

    public void addListener(BalanceListener l) {
        if (listeners != null) {
            listeners.add(l);
        }
    }

    public void removeListener(BalanceListener l) {
        if (listeners != null) {
            listeners.remove(l);
        }
    }

    public void updateBalance() {
        if (listeners != null) {
            // Runs on the caller's thread. A listener that adds or removes listeners inside
            // onBalanceUpdated changes the list during this loop.
            for (BalanceListener l : listeners) {
                l.onBalanceUpdated();
            }
        }
    }

    public interface BalanceListener {
        void onBalanceUpdated();
    }
}
