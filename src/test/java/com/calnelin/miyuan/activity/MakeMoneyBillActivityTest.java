/*
 * Follows the withdraw page's bill link to MakeMoneyBillActivity. The list first shows its empty
 * view. After two downloads and a refresh, it lists each earning newest first, with a signed
 * amount in red.
 */
package com.calnelin.miyuan.activity;

import static com.calnelin.miyuan.activity.MakeMoneyActivityTest.download;
import static com.calnelin.miyuan.activity.MakeMoneyActivityTest.earnedToday;
import static org.junit.Assert.assertEquals;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

public class MakeMoneyBillActivityTest extends AppTestCase {

    /**
     * Finds a TextView inside a list row.
     */
    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void fromTheWithdrawTabTheBillsOfEachEarning() {
        logIn("13800000004");
        MakeMoneyActivity money = fromMeTab(R.id.app_download_lay, MakeMoneyActivity.class);
        page(money, 2).findViewById(R.id.bill_list).performClick();
        MakeMoneyBillActivity bills = next(money, MakeMoneyBillActivity.class);
        // With no earnings yet, the not_data view must become visible.
        waitFor(() -> bills.findViewById(R.id.not_data).getVisibility() == View.VISIBLE);

        download(money, 0);
        earnedToday(10004, 1);
        download(money, 2);
        earnedToday(10004, 4);
        ((SwipeRefreshLayout) bills.findViewById(R.id.swiperefresh)).setRefreshing(true);
        bills.onRefresh();
        // Row 0 holds the later earning, the 3-yuan row-2 download, and row 1 the earlier one, so
        // the bills run newest first.
        View last = row(bills.findViewById(R.id.recyclerview), 0);
        assertEquals("下载单词卡", text(last, R.id.title).getText().toString());
        assertEquals("+3.0", text(last, R.id.money).getText().toString());
        assertEquals(ContextCompat.getColor(bills, R.color.red), text(last, R.id.money).getCurrentTextColor());
        assertEquals("下载天气通", text(row(bills.findViewById(R.id.recyclerview), 1), R.id.title).getText().toString());
        assertEquals(View.GONE, bills.findViewById(R.id.not_data).getVisibility());
    }
}
