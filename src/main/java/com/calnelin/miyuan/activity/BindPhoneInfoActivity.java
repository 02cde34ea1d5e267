/*
 * Shows the phone number held by the current AppConfig user under a toolbar with an up icon, and
 * reports the page and session to Umeng analytics on resume and pause.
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
 * 已绑定的手机号
 */
public class BindPhoneInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone_info);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        TextView phoneView = (TextView) findViewById(R.id.phone_number);
        // This needs a current user from AppConfig; a null phone leaves the text view empty.
        phoneView.setText(AppConfig.getUser().phone);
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
