package com.calnelin.miyuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.calnelin.miyuan.activity.LauncherActivity;
import com.calnelin.miyuan.activity.LoginActivity;
import com.calnelin.miyuan.activity.MainActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.app.NotificationHelper;
import com.calnelin.miyuan.event.MessageNotifier;
import com.calnelin.miyuan.im.IMCoreHelper;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that drive the app's screens. TestMyApplication gives every test a fresh
 * stand-in server (seed data only) and Robolectric a fresh app data folder. Seed users log in with
 * phones 13800000001 to 13800000006 and the password 123456.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase {
    protected static final String PASSWORD = "123456";

    @After
    public void closeStores() {
        // Replies still on their way would arrive in the next test.
        MyApplication.getInstance().getRequestQueue().cancelAll(request -> true);
        MyApplication.getInstance().getRequestQueue().stop();
        // The DAOs and the IM and MiPush stand-ins keep static state between tests, as in one app process.
        IMCoreHelper.logout();
        MiPushClient.pausePush(RuntimeEnvironment.getApplication(), null);
        // What an open chat or call screen sets, and resets when it closes, which no test awaits.
        AppConfig.currentChatUserId = -1;
        AppConfig.inVoiceCall = false;
        // It keeps the context of its first use, which is this test's application.
        NotificationHelper.instance = null;
        MessageNotifier.getInstance().setListener(null);
    }

    /**
     * Runs the main looper, and moves its clock on, until the condition holds: replies of the
     * stand-in server, OSS and IM arrive from other threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper, as a user waits. */
    protected static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent());
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that from has started last, as the system would, after checking its type. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until from starts an activity, and opens it. */
    protected static <T extends Activity> T waitForNext(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    /** Starts the app from the launcher, with the stored login, and opens the main screen it leads to. */
    protected static MainActivity startFromLauncher() {
        return waitForNext(open(LauncherActivity.class), MainActivity.class);
    }

    /** Opens the main screen on its "me" tab, taps one of its entries and opens what it starts. */
    protected static <T extends Activity> T fromMeTab(int entry, Class<T> type) {
        MainActivity main = open(MainActivity.class, new Intent().putExtra("current_tab", 3));
        click(main, entry);
        return next(main, type);
    }

    /** The view of a tab's fragment in a screen's R.id.viewpager, after showing that tab. */
    protected static View page(Activity screen, int tab) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    /** The row at position of a list (RecyclerView or ListView), once the list holds it. */
    protected static View row(View list, int position) {
        View found;
        do {
            waitFor(() -> laidOutRow(list, position) != null);
            // waitFor ran the looper once more, which may have changed the list: the row comes
            // from a layout after that, as a user's tap comes after a frame.
        } while ((found = laidOutRow(list, position)) == null);
        return found;
    }

    private static View laidOutRow(View list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920 * 4, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920 * 4);
        if (list instanceof AbsListView) {
            return ((AbsListView) list).getCount() > position
                    ? ((AbsListView) list).getChildAt(position) : null;
        }
        RecyclerView.ViewHolder holder = ((RecyclerView) list).findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The message text of the latest dialog. */
    protected static String dialogMessage() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static String string(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Logs in as a user does, on the login screen, which then starts the main screen. */
    protected static LoginActivity logIn(String account) {
        return logIn(account, PASSWORD);
    }

    protected static LoginActivity logIn(String account, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.login_account, account);
        type(login, R.id.login_password, password);
        click(login, R.id.login_login);
        // A user who was logged in before stays so until the new login has come back.
        waitFor(() -> AppConfig.isLoggedIn() && account.equals(AppConfig.getUser().phone));
        // The main screen it started is not followed: the caller opens the screen it tests.
        while (shadowOf(login).getNextStartedActivity() != null) {
        }
        return login;
    }
}
