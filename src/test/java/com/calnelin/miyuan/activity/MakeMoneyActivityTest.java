/*
 * Tests the earning screens of MakeMoneyActivity. Downloading a listed app earns its reward and
 * fetches the package through DownloadService. A daily cap stops earnings: 5 for a non-member, 30
 * with the paid plan. Failed payments leave the plan unpaid, and the withdraw page shows the
 * balance. The activity's ViewPager holds the app list (page 0), the plan (page 1) and the
 * withdraw page (page 2). MakeMoneyBillActivityTest also uses download and earnedToday.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.MemberOrderCreator;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.OrderPay;
import com.calnelin.miyuan.preference.DateUtil;
import com.calnelin.miyuan.preference.StorageDirs;
import com.calnelin.miyuan.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import standin.StandInServer;

public class MakeMoneyActivityTest extends AppTestCase {

    /** Taps download on an app of the list (0: 1 yuan, 1: 2 yuan, 2: 3 yuan). */
    static void download(MakeMoneyActivity money, int app) {
        // Clicks the download button in the given row of page 0's recycler view; the cap
        // arithmetic in the tests below relies on the 1, 2 and 3 yuan rewards.
        row(page(money, 0).findViewById(R.id.recyclerview), app).findViewById(R.id.download).performClick();
    }

    /** The server's earnings of the user today, once the app knows of at least atLeast. */
    static double earnedToday(int uid, double atLeast) {
        // Waits until the app's user shows at least atLeast for today, then returns the server's
        // stored figure. A caller can then compare it with the exact total it expects.
        waitFor(() -> AppConfig.getUser().thatDayMoney >= atLeast);
        return StandInServer.user(uid).get("thatDayMoney").getAsDouble();
    }

    /**
     * Takes a page view instead of an activity, so the lookup stays inside that page.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadingAnAppEarnsItsPointsAndFetchesThePackage() {
        logIn("13800000004");
        MakeMoneyActivity money = fromMeTab(R.id.app_download_lay, MakeMoneyActivity.class);
        download(money, 0);
        waitFor(() -> "+1.0元".equals(toast()));
        // A balance of 1.0 matches the first row's 1-yuan reward.
        assertEquals(1.0, StandInServer.user(10004).get("makeMoneyBalance").getAsDouble(), 0);

        Intent fetch;
        do { // the main screen started the push services before
            fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!fetch.getComponent().getClassName().equals(DownloadService.class.getName()));
        // buildIntentService with handleIntent runs the download on the test thread, so the file
        // exists before the checks below run.
        Robolectric.buildIntentService(DownloadService.class, fetch).create().handleIntent();
        // The saved file name is the app name, an underscore, then the package name.
        File apk = new File(StorageDirs.ensureApkDir(), "天气通_com.example.weather.apk");
        assertEquals(22, apk.length());
        // After saving, the service starts a view of the file with the package-archive MIME type
        // and broadcasts a media scan of the same file URI.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(Uri.fromFile(apk), scan.getData());
    }

    @Test
    public void aServerThatCompressesWhenAskedStillGivesThePackageAsItIs() throws IOException {
        byte[] apk = {'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0};
        // Port 0 on loopback lets the system pick a free port, which is read back below to build
        // the download URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text "null", so contains works
            // without a null check. Only a request that asks for gzip gets a compressed body.
            boolean gzip = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // try-with-resources closes the GZIPOutputStream before the body is read, which writes
            // the gzip trailer, so body.size is the full length sent as the content length.
            try (OutputStream out = gzip ? new GZIPOutputStream(body) : body) {
                out.write(apk);
            }
            if (gzip) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            Robolectric.buildIntentService(DownloadService.class, new Intent().putExtra("app_name", "天气通")
                    .putExtra("apk_package_name", "com.example.weather")
                    .putExtra("apk_download_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/weather.apk"))
                    .create().handleIntent();
        } finally {
            // stop(0) shuts the server down without waiting, and the finally block runs it even if
            // handleIntent throws.
            server.stop(0);
        }
        File file = new File(StorageDirs.ensureApkDir(), "天气通_com.example.weather.apk");
        // The saved file must equal the raw bytes whether or not the response was gzipped, so the
        // service must store the package uncompressed.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void withoutANetworkTheAppListStopsSpinning() throws IOException {
        logIn("13800000004");
        StandInServer.setReachable(false);
        View spinner = page(open(MakeMoneyActivity.class), 0).findViewById(R.id.progressBar);
        // The list request fails, and the spinner must go GONE instead of spinning on.
        waitFor(() -> spinner.getVisibility() == View.GONE);
    }

    @Test
    public void pastTheDayCapANonMemberIsOfferedThePlan() {
        logIn("13800000004");
        MakeMoneyActivity money = open(MakeMoneyActivity.class);
        // Rows 2 then 1 earn 3 + 2 = 5, which reaches the non-member cap. Row 0, worth 1, would
        // make 6, so the app offers the plan instead.
        download(money, 2);
        earnedToday(10004, 3);
        download(money, 1);
        assertEquals(5, earnedToday(10004, 5), 0);
        download(money, 0);
        // The dialog text is formatted with the cap of 5.
        assertEquals(string(R.string.open_make_money_member_tips, 5), dialogMessage());
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(10);
        // Confirming moves the pager to page 1, the plan. Earnings stay at 5, so the refused
        // download earned nothing.
        assertEquals(1, ((ViewPager) money.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(5, earnedToday(10004, 5), 0);
    }

    @Test
    public void aPaidPlanRaisesTheCapAndAMemberAtItIsOnlyTold() {
        logIn("13800000004");
        String[] orderNum = {null};
        // Creates an order for plan 11 paid by Alipay and keeps only its order number.
        // StandInServer then marks the order paid, and a second login reloads the user, so
        // isMakeMoneyMember becomes true.
        new MemberOrderCreator() {
            @Override
            public void onSuccess(OrderPay order) {
                orderNum[0] = order.orderNum;
            }
        }.createMemberOrder(11, "alipay");
        waitFor(() -> orderNum[0] != null);
        StandInServer.markOrderPaid(orderNum[0]);
        logIn("13800000004");
        waitFor(() -> AppConfig.getUser().isMakeMoneyMember);

        MakeMoneyActivity money = open(MakeMoneyActivity.class);
        assertEquals(View.VISIBLE, page(money, 1).findViewById(R.id.vip_tag).getVisibility());
        // The plan (id 11) lasts a month.
        assertEquals(string(R.string.memebr_deadline, DateUtil.formatDate(new Date(System.currentTimeMillis()
                + 30 * 24 * 3600 * 1000L), DateUtil.dateFormat)), text(page(money, 1), R.id.member_info));
        // Ten downloads of row 2 at 3 yuan each reach 30, each waited for before the next click.
        // The eleventh download, row 0, hits the member cap and gets only a toast, not the plan
        // dialog, and the total stays 30.
        for (int i = 1; i <= 10; i++) {
            download(money, 2);
            earnedToday(10004, 3 * i);
        }
        download(money, 0);
        assertEquals(string(R.string.day_make_money_max_tips), toast());
        assertEquals(30, earnedToday(10004, 30), 0);
    }

    @Test
    public void theEarningPlanIsOrderedButStaysUnpaid() {
        logIn("13800000004");
        MakeMoneyActivity money = open(MakeMoneyActivity.class);
        View vip = page(money, 1);
        assertEquals(string(R.string.no_make_money_member_tips), text(vip, R.id.member_info));
        ListView prices = vip.findViewById(R.id.member_price_list);
        // Clicking row 1 of the price list must check its box.
        prices.performItemClick(row(prices, 1), 1, 1);
        assertTrue(((CheckBox) row(prices, 1).findViewById(R.id.sel)).isChecked());
        // WeChat pay answers at once that WeChat is missing. Alipay then fails after a delay, and
        // the plan text stays the no-member text.
        vip.findViewById(R.id.wxpay_lay).performClick();
        assertEquals(string(R.string.no_install_wx), toast());
        vip.findViewById(R.id.alipay_lay).performClick();
        waitFor(() -> string(R.string.pay_failure).equals(toast()));
        assertEquals(string(R.string.no_make_money_member_tips), text(vip, R.id.member_info));
    }

    @Test
    public void theWithdrawTabFollowsTheEarnings() {
        logIn("13800000004");
        MakeMoneyActivity money = open(MakeMoneyActivity.class);
        View withdraw = page(money, 2);
        // The balance has two decimals; after the 2-yuan row it reads 2.00, and today's line shows
        // the same figure.
        assertEquals("0.00", text(withdraw, R.id.balance));
        download(money, 1);
        waitFor(() -> "2.00".equals(text(withdraw, R.id.balance)));
        assertEquals(string(R.string.withdraw_today_money_format, "2.00"), text(withdraw, R.id.money));
    }
}
