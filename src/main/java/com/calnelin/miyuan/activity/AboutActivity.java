/*
 * Shows the app's version name and code, read from AppConfig, under a toolbar with an up icon, and
 * reports the page and session to Umeng analytics as the screen resumes and pauses.
 */
package com.calnelin.miyuan.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.app.AppConfig;

/**
 * 关于：应用名称和版本
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        TextView versionView = (TextView) findViewById(R.id.version);
        // The format string takes the version name as its first argument and the version code as
        // its second.
        versionView.setText(String.format(getString(R.string.about_version_format),
                AppConfig.getVersionName(), AppConfig.getVersionCode()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page end is logged before the session pause, the reverse of the order used in
        // onResume.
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
