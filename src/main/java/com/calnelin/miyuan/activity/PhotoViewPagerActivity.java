/*
 * Shows a ViewPager over the URL list from the "picture_urls" extra, opening at the "position"
 * extra, and reports the page and session to Umeng analytics.
 */
package com.calnelin.miyuan.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.PhotoViewPagerAdapter;

import java.util.List;

/**
 * Pages through the "picture_urls" extra, starting at "position"; tapping a photo closes the screen.
 */
public class PhotoViewPagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view_pager);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        // The list goes straight to PhotoViewPagerAdapter; the order of the list sets the page
        // order.
        List<String> pictureUrls = getIntent().getStringArrayListExtra("picture_urls");
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new PhotoViewPagerAdapter(this, pictureUrls));
        // Without a "position" extra, the pager opens on the first page.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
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
