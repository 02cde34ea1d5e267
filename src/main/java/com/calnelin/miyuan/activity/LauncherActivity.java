/*
 * Splash screen that decides where the app starts. onCreate records the start time and reports
 * activation on the first launch only. It then either verifies the stored login through
 * UserInfoCallback or, for a logged-out user, posts toEntrance after splashDelay. The verifier's
 * outcome reaches the handler as msgGoMain or msgGoLogin, and the handler posts toMain or toLogin
 * after whatever part of splashDelay has not yet passed; a frozen account instead gets a dialog
 * that leads to toEntrance. Each runnable starts its activity and finishes this one, and onDestroy
 * removes all three pending runnables.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.ActivationAdd;
import com.calnelin.miyuan.api.UserVerifier;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.im.IMCoreHelper;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.yuntongxun.ecsdk.ECDevice;

public class LauncherActivity extends BaseActivity {
    /**
     * Minimum splash time in milliseconds, measured from startTime set in onCreate.
     */
    private final int splashDelay = 1500;
    private long startTime;

    /**
     * Message codes that UserInfoCallback sends to the handler.
     */
    private final int msgGoMain = 0;
    private final int msgGoLogin = 1;

    /**
     * Created without a Looper argument, so it is bound to the thread that builds the activity,
     * and all posted runnables run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Keep the splash screen visible for at least splashDelay milliseconds
            long entranceTime = System.currentTimeMillis() - startTime;

            switch (msg.what) {
                case msgGoMain:
                    // If verification took 400 ms, toMain is posted 1100 ms later; if it took 2000
                    // ms, it is posted with no delay.
                    if (entranceTime < splashDelay) {
                        handler.postDelayed(toMain, splashDelay - entranceTime);
                    } else {
                        handler.postDelayed(toMain, 0);
                    }
                    break;

                case msgGoLogin:
                    if (entranceTime < splashDelay) {
                        handler.postDelayed(toLogin, splashDelay - entranceTime);
                    } else {
                        handler.postDelayed(toLogin, 0);
                    }
                    break;
            }
        }
    };

    Runnable toEntrance = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(LauncherActivity.this, EntranceActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };

    Runnable toMain = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent();
            // If no user is logged in when this runs, the entrance screen is shown instead of
            // MainActivity.
            if(AppConfig.isLoggedIn()) {
                // A launch from a notification opens MainActivity on tab 2.
                if(getIntent().getBooleanExtra("is_notification_msg", false)) {
                    intent.putExtra("current_tab", 2);
                }
                intent.setClass(LauncherActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                handler.postDelayed(toEntrance, 0);
            }

        }
    };

    Runnable toLogin = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(LauncherActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    };

    private void showFreezeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.account_freeze_tips);
        // Not cancelable, so OK is the only way on; it shows the entrance screen after another
        // full splashDelay.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handler.postDelayed(toEntrance, splashDelay);
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        startTime = System.currentTimeMillis();

        // The first-launch flag is cleared right after the activation request starts, without
        // waiting for its result.
        if(PreferenceHelper.isFirstLauncher(this)) {
            ActivationAdd activationAdd = new ActivationAdd();
            activationAdd.addActivation();
            PreferenceHelper.setFirstLauncher(this, false);
        }

        if (AppConfig.isLoggedIn()) {
            UserInfoCallback userVerifier = new UserInfoCallback();
            userVerifier.verifyLogin();
        } else {
            handler.postDelayed(toEntrance, splashDelay);
        }

        MobclickAgent.setDebugMode(false);
        MobclickAgent.openActivityDurationTrack(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending runnables stops a delayed post from starting an activity after this
        // screen is destroyed.
        handler.removeCallbacks(toMain);
        handler.removeCallbacks(toLogin);
        handler.removeCallbacks(toEntrance);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is not passed to the superclass, so the default back handling is skipped on the
            // splash screen.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    class UserInfoCallback extends UserVerifier {
        @Override
        public void onSuccess(User user) {
            try {
                if(user != null) {
                    // A frozen account is not stored as the current user, and the IM core is not
                    // started.
                    if(user.isFreeze) {
                        showFreezeDialog();
                    } else {
                        AppConfig.setUser(user);
                        PreferenceHelper.setSessionId(LauncherActivity.this, user.sessionId);
                        PreferenceHelper.setLoginUserId(LauncherActivity.this, user.uid);

                        // The IM core is started only when it is not already connected and the
                        // user has not been kicked off.
                        if (IMCoreHelper.getConnectState() != ECDevice.ECConnectState.CONNECT_SUCCESS && !IMCoreHelper.isKickOff()) {
                            IMCoreHelper.init(LauncherActivity.this, true);
                        }

                        // Reads the uid back from AppConfig, which setUser filled a few lines
                        // above.
                        MobclickAgent.onProfileSignIn(String.valueOf(AppConfig.getUser().uid));
                        handler.sendEmptyMessage(msgGoMain);
                    }

                } else {
                    handler.sendEmptyMessage(msgGoLogin);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(String errorMsg) {
            ToastUtil.showToast(errorMsg);
            // A failed verification goes to the login screen once the rest of the splash time has
            // passed.
            handler.sendEmptyMessage(msgGoLogin);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }
}
