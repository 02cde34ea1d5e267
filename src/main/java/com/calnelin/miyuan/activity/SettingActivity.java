/*
 * Settings screen where each row opens a sub-screen or a dialog through one shared onClick switch.
 * Phone binding status comes from the current user in AppConfig. It sets the label and decides
 * between the bound-phone info screen and a captcha flow, whose result (request 101) refreshes the
 * label. Clearing the cache empties two cache directories plus the image-loader and Fresco caches.
 * Logout calls the API, and on success or failure alike resets AppConfig, finishes all activities
 * and opens LoginActivity.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.LogoutApi;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.preference.StorageDirs;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.io.File;

/**
 * 设置页面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 消息
     */
    private RelativeLayout messageNotifyLayout;
    /**
     * 黑名单
     */
    private RelativeLayout blacklistLayout;
    /**
     * This row's click target depends on the same bound check that sets phoneBindStatusView.
     */
    private RelativeLayout phoneBindLayout;
    /**
     * 密码
     */
    private RelativeLayout passwordModifyLayout;
    /**
     * 清除缓存
     */
    private RelativeLayout clearCacheLayout;
    /**
     * 意见反馈
     */
    private RelativeLayout feedbackLayout;
    /**
     * 帮助中心
     */
    private RelativeLayout helpLayout;
    /**
     * 退出登录
     */
    private RelativeLayout quitLayout;

    /**
     * 手机绑定状态
     */
    private TextView phoneBindStatusView;

    private void initViews() {
        quitLayout = (RelativeLayout) findViewById(R.id.quit_lay);
        messageNotifyLayout = (RelativeLayout) findViewById(R.id.message_notify_lay);
        blacklistLayout = (RelativeLayout) findViewById(R.id.blacklist_lay);
        passwordModifyLayout = (RelativeLayout) findViewById(R.id.password_modify_lay);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.clear_cache_lay);
        feedbackLayout = (RelativeLayout) findViewById(R.id.feedback_lay);
        helpLayout = (RelativeLayout) findViewById(R.id.help_lay);
        phoneBindStatusView = (TextView) findViewById(R.id.phone_bind_status);
        phoneBindLayout = (RelativeLayout) findViewById(R.id.phone_bind_lay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        initViews();
        bindListeners();
        // The label is set once here and again only when the captcha flow returns RESULT_OK.
        updatePhoneBindStatus();
    }

    private void bindListeners() {
        quitLayout.setOnClickListener(this);
        messageNotifyLayout.setOnClickListener(this);
        blacklistLayout.setOnClickListener(this);
        passwordModifyLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        phoneBindLayout.setOnClickListener(this);
    }

    private void updatePhoneBindStatus() {
        // Bound means isCheckPhone is true and phone is non-empty. A verified flag with an empty
        // phone still shows as unbound.
        if (AppConfig.getUser().isCheckPhone && !TextUtils.isEmpty(AppConfig.getUser().phone)) {
            phoneBindStatusView.setText(R.string.bind_success);
        } else {
            phoneBindStatusView.setText(R.string.unbind);
        }
    }

    /**
     * 清除缓存
     */
    private void showClearCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.clear_cache_tips);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Deletes only the direct entries of the image and voice cache dirs. Files inside
                // subdirectories stay, and so does any subdirectory that is not empty.
                for (File dir : new File[]{new File(StorageDirs.ensureImageCacheDir()), StorageDirs.ensureVoiceCacheDir()}) {
                    for (File file : dir.listFiles()) {
                        file.delete();
                    }
                }
                // The image loader's memory and disk caches and Fresco's pipeline caches are
                // cleared in addition to the directory files.
                MyApplication.getInstance().imageLoader.clearMemoryCache();
                MyApplication.getInstance().imageLoader.clearDiskCache();
                Fresco.getImagePipeline().clearCaches();
                ToastUtil.showToast(R.string.clear_cache_success);
            }
        });
        builder.show();
    }


    /**
     * Both callbacks close the loading dialog and go to the login screen, so the user sees the
     * same result whatever the server replies.
     */
    class LogoutCallback extends LogoutApi {

        @Override
        public void onSuccess(Integer result) {
            LoadingDialog.getInstance(SettingActivity.this).dismiss();
            logoutToLogin();
        }

        @Override
        public void onFailure(String message) {
            LoadingDialog.getInstance(SettingActivity.this).dismiss();

            //虽然退出失败，但其实从交互上表现为退出成功
            logoutToLogin();
        }
    }

    /**
     * 显示退出登录选中项
     */
    private void showQuitDialog() {
        // Item positions come from R.array.quit_items: index 0 logs out through the API and index
        // 1 calls exitApp.
        new AlertDialog.Builder(this).setItems(R.array.quit_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        //退出登录
                        LoadingDialog.getInstance(SettingActivity.this).showMessage(R.string.dialog_request_logout_login);
                        new LogoutCallback().logout();
                        break;
                    case 1:
                        //退出应用
                        exitApp();
                        break;
                    default:
                        break;
                }
            }
        }).setTitle(R.string.quit).show();
    }

    private void logoutToLogin() {
        //配置登出标识
        AppConfig.logout();

        // AppConfig.logout runs before anything else. All open activities are then finished, and
        // LoginActivity is started last.
        finishAllActivities();
        startActivity(new Intent(SettingActivity.this, LoginActivity.class));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 is the captcha flow started for an unbound phone. A successful result
        // refreshes the binding label.
        if (resultCode == RESULT_OK && requestCode == 101) {
            updatePhoneBindStatus();
        }
    }

    @Override
    public void onClick(View v) {
        // One Intent is created up front, and only the branches that navigate give it a target
        // class.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.clear_cache_lay:
                showClearCacheDialog();
                break;
            case R.id.message_notify_lay:
                intent.setClass(SettingActivity.this, MessageNotifySettingActivity.class);
                startActivity(intent);
                break;
            case R.id.blacklist_lay:
                intent.setClass(this, BlacklistActivity.class);
                startActivity(intent);
                break;
            case R.id.phone_bind_lay:
                if (AppConfig.getUser().isCheckPhone && !TextUtils.isEmpty(AppConfig.getUser().phone)) {
                    intent.setClass(this, BindPhoneInfoActivity.class);
                    startActivity(intent);
                } else {
                    // Unbound users go to the captcha screen with captcha_type 2, and its result
                    // is expected under request 101.
                    intent.putExtra("captcha_type", 2);
                    intent.setClass(this, CaptchaRequestActivity.class);
                    startActivityForResult(intent, 101);
                }
                break;
            case R.id.password_modify_lay:
                intent.setClass(this, ModifyPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.feedback_lay:
                intent.setClass(this, FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.quit_lay:
                showQuitDialog();
                break;
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Umeng page tracking, paired with the start calls in onResume.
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
