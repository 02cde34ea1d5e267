/*
 * Opens the app with a fixed three-column grid of 18 welcome photos and two buttons: one leads to
 * the login page, and the other to CaptchaRequestActivity to start registering. The grid swallows
 * every touch, so it cannot be scrolled or tapped. Page time is reported to MobclickAgent between
 * onResume and onPause.
 */
package com.calnelin.miyuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.WelcomePhotoAdapter;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 程序入口页面
 */
public class EntranceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 照片墙
     */
    private RecyclerView recyclerView;

    private WelcomePhotoAdapter adapter;

    /**
     * 登录按钮
     */
    private FancyButton loginButton;

    /**
     * 注册按钮
     */
    private FancyButton registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrance);
        initViews();
        bindListeners();
        setupAdapter();
    }

    /**
     * Drawable ids shown in order by WelcomePhotoAdapter; the 18 entries fill six rows of three.
     * The array is set when the object is constructed, so it exists before onCreate builds the
     * adapter.
     */
    private Integer[] photoIds = new Integer[]{R.mipmap.ic_welcome_photo_1, R.mipmap.ic_welcome_photo_2,
            R.mipmap.ic_welcome_photo_3, R.mipmap.ic_welcome_photo_4, R.mipmap.ic_welcome_photo_5,
            R.mipmap.ic_welcome_photo_6, R.mipmap.ic_welcome_photo_7, R.mipmap.ic_welcome_photo_8,
            R.mipmap.ic_welcome_photo_9, R.mipmap.ic_welcome_photo_10, R.mipmap.ic_welcome_photo_11,
            R.mipmap.ic_welcome_photo_12, R.mipmap.ic_welcome_photo_13, R.mipmap.ic_welcome_photo_14,
            R.mipmap.ic_welcome_photo_15, R.mipmap.ic_welcome_photo_16, R.mipmap.ic_welcome_photo_17,
            R.mipmap.ic_welcome_photo_18};

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // Three photos per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        loginButton = (FancyButton) findViewById(R.id.login);
        registerButton = (FancyButton) findViewById(R.id.register);
    }

    private void bindListeners() {
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        // Returning true consumes every touch, so the photo grid neither scrolls nor reacts to
        // taps.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void setupAdapter() {
       adapter = new WelcomePhotoAdapter(photoIds);
       recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.login:
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.register:
                intent.setClass(this, CaptchaRequestActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the page-start calls in onResume.
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }
}
