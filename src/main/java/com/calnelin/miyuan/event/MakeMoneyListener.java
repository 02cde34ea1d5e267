package com.calnelin.miyuan.event;

/**
 * One listener at a time: the make-money screen, which shows its membership tab when
 * openMemberPurchase is called. Nothing happens while none is set.
 */
public class MakeMoneyListener {
    private static MakeMoneyListener instance;
    private static VipTabListener listener;

    public static MakeMoneyListener getInstance() {
        if (instance == null) {
            instance = new MakeMoneyListener();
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
