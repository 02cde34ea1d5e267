package com.calnelin.miyuan.event;

/**
 * One listener at a time: the make-money screen, which shows its membership tab when
 * openMemberPurchase is called. Nothing happens while none is set.
 */
public class VipTabNotifier {
    private static VipTabNotifier instance;
    private static VipTabListener listener;

    public static VipTabNotifier getInstance() {
        if (instance == null) {
            instance = new VipTabNotifier();
        }

        return instance;
    }

    public void setListener(VipTabListener l) {
        listener = l;
    }

    public void openMemberPurchase() {
        if (listener != null) {
            listener.selectVipTab();
        }
    }

    public interface VipTabListener {
        void selectVipTab();
    }
}
