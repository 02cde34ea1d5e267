/*
 * Tests buying beans coins from the price list, and WeChat Pay's reply path. The `buy` helper taps
 * a row's price button and then picks a payment channel in the dialog that opens. One test has
 * Alipay fail and checks that the balance stays 0, both on screen and in the server's record for
 * user 10004. The other checks that WeChat Pay without WeChat installed only shows a toast. It
 * also checks that `WXPayEntryActivity`, given a cancelled `PayResp`, shows the cancel toast and
 * finishes.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class MyBeansCoinActivityTest extends AppTestCase {

    /** Taps the price button of a row and the pay channel (0 Alipay, 1 WeChat Pay). */
    static void buy(Activity screen, int list, int price, int channel) {
        // `price` is a row index in the list, not an amount. `channel` is passed as both position
        // and id, so it must match the order of the dialog's items.
        row(screen.findViewById(list), price).findViewById(R.id.price_btn).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, channel, channel);
    }

    @Test
    public void anOrderOfBeansStaysUnpaidWhenAlipayFails() {
        logIn("13800000004");
        MyBeansCoinActivity beans = fromMeTab(R.id.my_beans_coin_lay, MyBeansCoinActivity.class);
        assertEquals("0", text(beans, R.id.balance));
        buy(beans, R.id.beans_coin_price_list, 1, 0);
        // The payment result arrives asynchronously, so the test polls for the failure toast
        // before it reads the balance.
        waitFor(() -> string(R.string.pay_failure).equals(toast()));
        assertEquals("0", text(beans, R.id.balance));
        // Checking the server as well as the screen shows the failed order credited no beans
        // anywhere.
        assertEquals(0, StandInServer.user(10004).get("beansCoinNum").getAsInt());
    }

    @Test
    public void weChatPayNeedsWeChatAndWeChatsAnswerReachesThePayScreen() {
        logIn("13800000004");
        MyBeansCoinActivity beans = open(MyBeansCoinActivity.class);
        // Row 0 with channel 1 selects WeChat Pay.
        buy(beans, R.id.beans_coin_price_list, 0, 1);
        // There is no `waitFor` here, so the "not installed" toast must already be shown when the
        // click returns.
        assertEquals(string(R.string.no_install_wx), toast());

        // What WeChat's SDK hands its callback activity after a payment the user cancelled.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp cancelled = new PayResp();
        cancelled.errCode = -2;
        entry.onResp(cancelled);
        assertEquals(string(R.string.pay_cancel), toast());
        // Once `onResp` has shown its toast, the entry activity has finished itself.
        assertTrue(entry.isFinishing());
    }
}
