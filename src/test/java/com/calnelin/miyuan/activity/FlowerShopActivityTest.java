/*
 * Tests of sending a flower from a user's profile, paid with beans. buyBeans creates an order and
 * has the server mark it paid, so the logged-in user gets that package's beans without a payment
 * screen. sendFlower goes from profile to shop, taps a flower's send button and confirms in the
 * dialog that opens. The tests compare the bean balance held by the app (AppConfig.getUser) with
 * the server's copy.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AlertDialog;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.BeansOrderCreator;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.OrderPay;

import org.junit.Test;

import standin.StandInServer;

public class FlowerShopActivityTest extends AppTestCase {

    /** The logged-in user orders beans package bid, and the payment platform's notice pays it. */
    static void buyBeans(int bid) {
        // A one-element array carries the order number out of the callback; waitFor polls until it
        // is set.
        String[] orderNum = {null};
        new BeansOrderCreator() {
            @Override
            public void onSuccess(OrderPay order) {
                orderNum[0] = order.orderNum;
            }
        }.createBeansOrder(bid, "alipay");
        waitFor(() -> orderNum[0] != null);
        // Marking the order paid on the server plays the payment platform's notice, which credits
        // the beans.
        StandInServer.markOrderPaid(orderNum[0]);
    }

    /** From her profile, the logged-in user picks a flower of the shop and buys it for her. */
    static FlowerShopActivity sendFlower(int uid, String nickname, int flower) {
        ProfileActivity profile = DatingApplyActivityTest.profile(uid, nickname);
        click(profile, R.id.send_flower);
        FlowerShopActivity shop = next(profile, FlowerShopActivity.class);
        // The flower index is the row position in the shop's list; the send button inside that row
        // opens a confirm dialog, whose own send button places the purchase.
        row(shop.findViewById(R.id.recyclerview), flower).findViewById(R.id.handsel).performClick();
        dialog().findViewById(R.id.handsel).performClick();
        return shop;
    }

    @Test
    public void withBeansBoughtBeforeHeSendsHerASunflower() {
        logIn("13800000004");
        buyBeans(1);
        sendFlower(10001, "小雨", 1);
        waitFor(() -> string(R.string.send_flower_success).equals(toast()));
        // Package 1 bought, then flower 1 sent, leaves 40 beans, both in the app's cached user and
        // on the server.
        assertEquals(40, AppConfig.getUser().beansCoinNum);
        assertEquals(40, StandInServer.user(10004).get("beansCoinNum").getAsInt());
    }

    @Test
    public void withoutEnoughBeansHeIsOfferedARecharge() {
        logIn("13800000004");
        FlowerShopActivity shop = sendFlower(10001, "小雨", 0);
        // Polls until the dialog showing is the recharge prompt, identified by its message text.
        waitFor(() -> dialog() instanceof AlertDialog && dialog().isShowing()
                && string(R.string.no_beans_coin_recharge_tips).equals(dialogMessage()));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(10);
        // The recharge button leads to the bean balance screen.
        next(shop, MyBeansCoinActivity.class);
        // The failed send charges nothing on the server.
        assertEquals(0, StandInServer.user(10004).get("beansCoinNum").getAsInt());
    }
}
