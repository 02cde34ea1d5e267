package com.calnelin.miyuan.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.material.widget.CircularProgress;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewActivity extends BaseActivity {
    private PhotoView photoView;
    private CircularProgress progressBar;
    /**
     * Read from the "image_url" extra in loadImage. It may be null or empty, and resolveCachedFile
     * then returns null.
     */
    private String imageUrl;

    private void bindViews() {
        photoView = (PhotoView) findViewById(R.id.iv_photo);
        progressBar = (CircularProgress) findViewById(R.id.progress_bar);
    }

    /**
     * Returns the disk-cache file for the URL, or null for an empty URL, a cache miss, a non-file
     * resource or any thrown exception. The cache key comes from DefaultCacheKeyFactory for an
     * ImageRequest built from the URL.
     */
    private File resolveCachedFile(String url) {
        try {
            if (TextUtils.isEmpty(url)) {
                return null;
            } else {
                ImageRequest request = ImageRequest.fromUri(url);
                CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(request, this);
                ImagePipelineFactory factory = Fresco.getImagePipelineFactory();
                BinaryResource resource = factory.getMainFileCache().getResource(cacheKey);
                // Only a FileBinaryResource exposes a File; other resource types fall through to
                // null.
                if (resource != null && resource instanceof FileBinaryResource) {
                    return ((FileBinaryResource) resource).getFile();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void loadImage() {
        imageUrl = getIntent().getStringExtra("image_url");

        File file = resolveCachedFile(imageUrl);
        String uri = imageUrl;
        if (file != null) {
            uri = "file://" + file.getPath();
        }

        // Only completion changes the views. A failure or cancellation leaves the progress
        // indicator and photo visibility as they were.
        MyApplication.getInstance().imageLoader.displayImage(uri, photoView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                progressBar.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        // A tap anywhere on the photo finishes the activity, through the listener class below.
        photoView.setOnPhotoTapListener(new PhotoTapListener());
    }

    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {
        @Override
        public void onPhotoTap(View view, float x, float y) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        Toolbar toolBar = initToolbar();
        if (toolBar != null) {
            toolBar.setNavigationIcon(R.mipmap.ic_up);
        }

        // The views must be bound before loadImage, because the loading listener and the tap
        // listener use photoView and progressBar.
        bindViews();
        loadImage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume under the same class-name key.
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
