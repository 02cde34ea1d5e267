/*
 * Hosts the sticker store as three swipeable pages, featured, all and my stickers, each a fragment
 * held by StickerPagerAdapter. The TabLayout is tied to the ViewPager, so the adapter's titles
 * become the tabs. The listener set afterwards switches the page whenever a tab is selected or
 * reselected.
 */
package com.calnelin.miyuan.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.fragment.StickerListAllFragment;
import com.calnelin.miyuan.fragment.StickerListFeaturedFragment;
import com.calnelin.miyuan.fragment.StickerListMyFragment;

import java.util.ArrayList;
import java.util.List;

public class StickerStoreActivity extends BaseActivity {
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_store);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        initTabs();
    }

    private void initTabs() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Pages are added before the tabs are linked, so setupWithViewPager finds the adapter and
        // its titles.
        if (viewPager != null) {
            setupPages(viewPager);
        }
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Selecting or reselecting a tab moves the pager to that tab's index; unselecting needs no
        // action.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    private void setupPages(ViewPager viewPager) {
        StickerPagerAdapter adapter = new StickerPagerAdapter(getSupportFragmentManager());
        // The order of the addPage calls is the order of the pages and of the tabs.
        adapter.addPage(new StickerListFeaturedFragment(), getResources().getString(R.string.featured));
        adapter.addPage(new StickerListAllFragment(), getResources().getString(R.string.whole));
        adapter.addPage(new StickerListMyFragment(), getResources().getString(R.string.my_sticker));
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only session timing is reported here; this screen sends no page start or end.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    /**
     * Keeps fragments and titles in two parallel lists. addPage appends to both, so one index
     * picks a matching pair. FragmentPagerAdapter calls getItem only for a position that has no
     * fragment in the manager yet, so the fragments passed in are the ones shown first.
     */
    static class StickerPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public StickerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
