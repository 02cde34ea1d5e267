/*
 * Shows the image whose URI arrives as the launching intent's data in a zoomable PhotoView.
 * Tapping the send button returns that same URI to the caller with RESULT_OK and closes the
 * screen.
 */
package com.calnelin.miyuan.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;

import uk.co.senab.photoview.PhotoView;

/**
 * 发送图片界面预览
 */
public class SendPhotoPreviewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 放大显示图片
     */
    private PhotoView photoView;
    private FloatingActionButton sendButton;

    private Uri imageUri;

    private void initViews() {
        photoView = (PhotoView) findViewById(R.id.iv_photo);
        sendButton = (FloatingActionButton) findViewById(R.id.send_fab);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo_view);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        getSupportActionBar().setTitle("");
        initViews();
        bindListeners();
        loadImage();
    }

    private void bindListeners() {
        sendButton.setOnClickListener(this);
    }

    private void loadImage() {
        try {
            // With no data URI nothing is loaded, and sending then returns a result intent whose
            // data is null.
            imageUri = getIntent().getData();
            if (imageUri != null) {
                // The application's shared image loader loads the picture from the URI string.
                MyApplication.getInstance().imageLoader.displayImage(imageUri.toString(), photoView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_fab:
                Intent intent = new Intent();
                // The caller gets back exactly the URI it passed in; this screen does not write to
                // the image.
                intent.setData(imageUri);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        // Umeng page tracking, paired with the start calls in onResume.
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
