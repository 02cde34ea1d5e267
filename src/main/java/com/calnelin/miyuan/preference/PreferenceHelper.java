/*
 * Static getters and setters for app settings and login state, all stored in the default
 * SharedPreferences of the given context. Each setter writes one key and commits synchronously,
 * ignoring commit's result, and each getter supplies a default for a missing key. The keys for
 * first login and for the encounter filters end with the current user's uid. Those values are
 * therefore kept per account, and they need AppConfig.getUser() to return the logged-in user when
 * called.
 */
package com.calnelin.miyuan.preference;

import android.content.Context;
import android.preference.PreferenceManager;

import com.calnelin.miyuan.app.AppConfig;

/**
 * Holds no state; every call reads the shared preferences again, so a value written by a setter is
 * seen by the next getter on the same store.
 */
public class PreferenceHelper {
    public static void setKeyboardHeight(Context context, int height){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt("keyboard_height", height).commit();
    }

    /**
     * The Boolean parameter is unboxed when stored, so passing null throws NullPointerException.
     * The same holds for every setter here that takes a Boolean.
     */
    public static void setFirstLauncher(Context context, Boolean isFirst){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("first_launcher", isFirst).commit();
    }

    public static void setSessionId(Context context, String sessionId){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("session_id", sessionId).commit();
    }

    /**
     * The key ends with the current uid. For example, uid 42 writes
     * encounters_find_is_same_city_42, so each account keeps its own value.
     */
    public static void setEncountersFindIsSameCity(Context context, boolean isSameCity){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("encounters_find_is_same_city_" + AppConfig.getUser().uid, isSameCity).commit();
    }

    public static boolean isFirstLauncher(Context context){
        // Default true: until setFirstLauncher stores false, every read reports a first launch.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("first_launcher", true);
    }

    public static void setLoginUserId(Context context, int userId){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putInt("login_user_id", userId).commit();
    }

    /**
     * Per-user key, read back by isFirstLogin with the same uid suffix. Changing the user returned
     * by AppConfig changes which flag is read.
     */
    public static void setFirstLogin(Context context, Boolean isFirst){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("first_login_" + AppConfig.getUser().uid, isFirst).commit();
    }

    public static void setLoginAccount(Context context, String account){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("login_account", account).commit();
    }

    public static boolean isFirstLogin(Context context){
        // Default true, so an account with no stored flag reads as a first login.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("first_login_" + AppConfig.getUser().uid, true);
    }
    public static String getSessionId(Context context){
        // A missing session id comes back as an empty string, not null.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("session_id", "");
    }

    public static void setLogin(Context context, Boolean isLogin){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("is_login", isLogin).commit();
    }

    public static void setEncountersFindGender(Context context, String gender){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("encounters_find_gender_" + AppConfig.getUser().uid, gender).commit();
    }

    public static void setEarpiecePlayVoice(Context context, Boolean isPlay){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("earpiece_play_voice", isPlay).commit();
    }

    public static void setUserInfo(Context context, String info){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("user_info", info).commit();
    }

    public static boolean isLogin(Context context){
        // Default false: no stored flag reads as logged out.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("is_login", false);
    }

    public static int getKeyboardHeight(Context context){
        // Returns 0 when no height has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("keyboard_height", 0);
    }

    public static void setNewMessageNotice(Context context, Boolean notice){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("new_message_notice", notice).commit();
    }

    public static void setNoticeMessageInfo(Context context, Boolean notice){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("notice_message_info", notice).commit();
    }

    public static boolean isEarpiecePlayVoice(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("earpiece_play_voice", false);
    }

    public static void setNoticeVoice(Context context, Boolean notice){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("notice_voice", notice).commit();
    }

    public static boolean isNewMessageNotice(Context context){
        // The four notification switches (new message, message info, voice, shock) default to
        // true. The earpiece flag and both card-slide tip flags default to false.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("new_message_notice", true);
    }

    public static void setNoticeShock(Context context, Boolean shock){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("notice_shock", shock).commit();
    }

    public static boolean isNoticeMessageInfo(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("notice_message_info", true);
    }

    public static void setCardSlideLeftTips(Context context, Boolean isLeft){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("card_slide_left_tips", isLeft).commit();
    }

    public static boolean isNoticeVoice(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("notice_voice", true);
    }

    public static void setCardSlideRightTips(Context context, Boolean isRight){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("card_slide_right_tips", isRight).commit();
    }

    public static boolean isNoticeShock(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("notice_shock", true);
    }

    public static String getLoginAccount(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("login_account", "");
    }

    public static int getLoginUserId(Context context){
        // Returns 0 when no user id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("login_user_id", 0);
    }

    // Defaults to the current user's own gender when nothing was stored yet
    public static String getEncountersFindGender(Context context){
        // A value stored for this uid takes precedence. Otherwise the fallback depends on the
        // current user's sex field: 0 gives Male, and any other value gives FeMale.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("encounters_find_gender_" + AppConfig.getUser().uid, AppConfig.getUser().sex == 0 ? "Male" : "FeMale");
    }

    public static boolean isEncountersFindIsSameCity(Context context){
        // Reads false until a value is stored for this uid.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("encounters_find_is_same_city_" + AppConfig.getUser().uid, false);
    }

    public static String getUserInfo(Context context){
        // Returns the stored info string, or an empty string if none was saved.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("user_info", "");
    }

    public static boolean isCardSlideLeftTips(Context context){
        // Both card-slide tip flags read false until their setter stores true.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("card_slide_left_tips", false);
    }

    public static boolean isCardSlideRightTips(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("card_slide_right_tips", false);
    }
}
