/*
 * Broadcasts sticker pack changes and pack selections to a list of listeners, in the order they
 * were added. The list is created with the singleton in getInstance, and addListener and
 * removeListener rely on that because they do not check for null.
 */
package com.calnelin.miyuan.event;

import com.calnelin.miyuan.model.StickerPacks;

import java.util.ArrayList;
import java.util.List;

public class StickerPacksNotifier {
    private static StickerPacksNotifier instance;
    private static List<StickerPacksListener> listeners;

    public static StickerPacksNotifier getInstance() {
        if (instance == null) {
            instance = new StickerPacksNotifier();
            listeners = new ArrayList<>();
        }
        return instance;
    }

    /**
     * pos is passed through unchanged, with no range check here.
     */
    public void notifyPackSelected(int pos) {
        if (listeners != null) {
            for (StickerPacksListener listener : listeners) {
                listener.onPackSelected(pos);
            }
        }
    }

    public void addListener(StickerPacksListener listener) {
        listeners.add(listener);
    }

    public void notifyPacksChanged(StickerPacks packs) {
        if (listeners != null) {
            for (StickerPacksListener listener : listeners) {
                listener.onPacksChanged(packs);
            }
        }
    }

    public void removeListener(StickerPacksListener listener) {
        listeners.remove(listener);
    }

    /**
     * onPacksChanged receives the new packs object as given, with no copy.
     */
    public interface StickerPacksListener {
        void onPacksChanged(StickerPacks newPacks);

        void onPackSelected(int pos);
    }
}
