/*
 * Checks the membership centre opened from the me tab. A failed Alipay payment leaves the user a
 * non-member, both on screen and on the server. WeChat pay is refused when WeChat is missing. buy,
 * shared from MyBeansCoinActivityTest, picks a price row and a payment: a last argument of 0 ends
 * in the Alipay failure, 1 in the WeChat notice.
 */
package com.calnelin.miyuan.activity;

import static com.calnelin.miyuan.activity.MyBeansCoinActivityTest.buy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

import standin.StandInServer;

public class MemberCenterActivityTest extends AppTestCase {

    @Test
    public void aMembershipOrderStaysUnpaidWhenAlipayFails() {
        logIn("13800000004");
        MemberCenterActivity center = fromMeTab(R.id.vip_center_lay, MemberCenterActivity.class);
        assertEquals(string(R.string.no_member_tips), text(center, R.id.member_info));
        assertEquals(View.GONE, center.findViewById(R.id.vip_tag).getVisibility());
        buy(center, R.id.member_price_list, 2, 0);
        waitFor(() -> string(R.string.pay_failure).equals(toast()));
        assertEquals(string(R.string.no_member_tips), text(center, R.id.member_info));
        // The server's isMember flag shows nothing was granted, not only the screen text.
        assertFalse(StandInServer.user(10004).get("isMember").getAsBoolean());
    }

    @Test
    public void weChatPayNeedsWeChat() {
        logIn("13800000004");
        MemberCenterActivity center = open(MemberCenterActivity.class);
        buy(center, R.id.member_price_list, 0, 1);
        assertEquals(string(R.string.no_install_wx), toast());
    }
}
