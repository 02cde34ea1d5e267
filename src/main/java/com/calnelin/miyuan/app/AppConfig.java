/*
 * Holds process-wide app state in static fields: the application Context, the current User and
 * login flag, cached price and flower lists, an STS token and a shared thread pool. setContext has
 * to run first, because the version lookups, the channel and device id, restoreUser and logout all
 * read the stored context or package name. restoreUser rebuilds the user from preferences. logout
 * undoes the login across preferences, IM, analytics, notifications and each push service.
 */
package com.calnelin.miyuan.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.im.IMCoreHelper;
import com.calnelin.miyuan.model.BeansCoinPrice;
import com.calnelin.miyuan.model.Flower;
import com.calnelin.miyuan.model.MemberPrice;
import com.calnelin.miyuan.model.StsToken;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.network.OssConfig;
import com.calnelin.miyuan.preference.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppConfig {
    private static Context context = null;
    private static User user;
    private static boolean loggedIn = false;
    private static ExecutorService executor;
    private static boolean visible = true;

    private static List<BeansCoinPrice> beansCoinPrices;
    private static List<MemberPrice> memberPriceList;
    private static List<MemberPrice> memberPrices;
    private static List<Flower> flowers;
    private static StsToken stsToken;

    /**
     * Starts as a literal and is overwritten by setContext with the running package's name.
     * getPackageName, isMainProcess and the version and channel lookups all read it.
     */
    public static String packageName = "com.calnelin.miyuan";
    public static int currentChatUserId = -1;
    public static boolean inVoiceCall = false;

    private static Integer[] defaultPorts = { 8000 };

    /**
     * restoreUser can call this twice, first with a bare user and then with the stored one, so the
     * last call wins.
     */
    public static void setUser(User user) {
        AppConfig.user = user;
        onUserSet();
    }

    public static void setStsToken(StsToken stsToken) {
        AppConfig.stsToken = stsToken;
    }

    public static void setLoggedIn(boolean loggedIn) {
        AppConfig.loggedIn = loggedIn;
    }

    /**
     * Needed before NotificationHelper.getInstance, restoreUser and the lookups that use the
     * context. A null argument throws here on getPackageName.
     */
    public static void setContext(Context c) {
        context = c;
        packageName = context.getPackageName();
    }

    public static void setVisible(boolean visible) {
        AppConfig.visible = visible;
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static User getUser() {
        return user;
    }

    /**
     * Scans the running app processes for an exact name match and stops at the first hit. If
     * nothing matches, it returns false.
     */
    public static boolean isProcessRunning(Context context, String proessName) {
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lists = am
                .getRunningAppProcesses();
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).processName.equals(proessName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * True only when an entry has this process's pid and is named exactly the package name, which
     * is the default name of an app's main process. A secondary process named, for example,
     * package plus ":push" gives false. Any exception, including a null process list thrown in the
     * loop, also yields false.
     */
    public static boolean isMainProcess(Context context) {
        try {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos =
                    mActivityManager.getRunningAppProcesses();
            String mainProcessName = getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The four list getters create their list on the first call and return the same instance
     * afterwards, so callers fill and read one shared list in place.
     */
    public static List<BeansCoinPrice> getBeansCoinPrices() {
        if (beansCoinPrices == null) {
            beansCoinPrices = new ArrayList<>();
        }
        return beansCoinPrices;
    }

    public static List<MemberPrice> getMemberPriceList() {
        if (memberPriceList == null) {
            memberPriceList = new ArrayList<>();
        }
        return memberPriceList;
    }

    public static List<Flower> getFlowers() {
        if (flowers == null) {
            flowers = new ArrayList<>();
        }
        return flowers;
    }

    public static List<MemberPrice> getMemberPrices() {
        if (memberPrices == null) {
            memberPrices = new ArrayList<>();
        }
        return memberPrices;
    }

    /**
     * Builds a fixed pool of 15 threads on first use and reuses it after that. Tasks beyond 15
     * running ones wait in the pool's queue.
     */
    public static ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(15);
        }

        return executor;
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * Returns "0.0.0" when no context is set or the package lookup fails.
     */
    public static String getVersionName() {
        String versionName = "0.0.0";
        if (context != null) {
            try {
                versionName = context.getPackageManager().getPackageInfo(
                        AppConfig.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    /**
     * Same lookup as getVersionName, defaulting to 1.
     */
    public static int getVersionCode() {
        int versionCode = 1;
        if (context != null) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(
                        AppConfig.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }

    /**
     * Keeps the part after the first underscore of UMENG_CHANNEL, e.g. "abc_123" gives "123". Any
     * failure before that, or a missing key, returns "1000". A value with no underscore is returned
     * unsplit, because channel is assigned before the split throws.
     */
    public static String getUmengChannel() {
        String channel = "1000";
        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(
                            AppConfig.getPackageName(),
                            android.content.pm.PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("UMENG_CHANNEL", channel);
            channel = channel.split("_")[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    /**
     * Sets the object storage bucket and endpoint in OssConfig's static fields, which hold these
     * values only once this has run.
     */
    public static void initServerConfig() {
        OssConfig.bucketName = "example-bucket";
        OssConfig.endpoint = "oss-cn-shenzhen.aliyuncs.com";
    }

    /**
     * On Android M and later this asks for the device id of slot 0, otherwise it uses the
     * single-slot call. A null or empty id, or any exception such as a SecurityException without
     * phone-state permission, gives an empty string, so callers never get null.
     */
    public static String getDeviceId() {
        String deciveId;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            deciveId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? tm.getDeviceId(0) : tm.getDeviceId();
            if (TextUtils.isEmpty(deciveId)) deciveId = "";
        } catch (Exception e) {
            e.printStackTrace();
            deciveId = "";
        }

        return deciveId;
    }

    /**
     * Reads user.sessionId, so setUser or restoreUser must have run first. It is true only with a
     * non-empty session id and the flag set. After logout the cleared flag alone makes it false,
     * even though the user object stays.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(user.sessionId) && loggedIn;
    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    public static void onUserSet() {
    }

    /**
     * Persisting a false login and an empty session id means a later restoreUser also comes back
     * logged out. After that, IM and analytics are signed out, notifications cancelled, and each
     * push service stopped, paused or unregistered.
     */
    public static void logout() {
        AppConfig.setLoggedIn(false);
        PreferenceHelper.setLogin(context, false);
        PreferenceHelper.setSessionId(context, "");
        IMCoreHelper.logout();
        MobclickAgent.onProfileSignOff();
        NotificationHelper.getInstance().cancelNotifications();
        PushManager.getInstance().stopService(AppConfig.getContext());
        com.xiaomi.mipush.sdk.MiPushClient.pausePush(AppConfig.getContext(), null);
        XGPushManager.unregisterPush(AppConfig.getContext());
    }

    /**
     * Sets a bare user holding only the stored session id first, so getUser is non-null even when
     * no JSON was saved. The stored JSON replaces that user only if it parses to a user whose uid
     * is above 0. A parse exception leaves the bare user and the restored login flag in place.
     */
    public static void restoreUser() {
        try {
            User user = new User();
            user.sessionId = PreferenceHelper.getSessionId(context);
            AppConfig.setUser(user);
            AppConfig.setLoggedIn(PreferenceHelper.isLogin(context));


            String userString = PreferenceHelper.getUserInfo(context);
            if (!TextUtils.isEmpty(userString)) {
                Gson gson = new Gson();
                User u = gson.fromJson(userString, User.class);
                if (u != null && u.uid > 0) {
                    AppConfig.setUser(u);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
