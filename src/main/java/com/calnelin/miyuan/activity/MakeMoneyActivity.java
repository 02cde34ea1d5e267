/*
 * Shows three earning pages, app downloads, VIP and cash withdrawal, in a ViewPager driven by a
 * TabLayout. TabPagerAdapter keeps fragments and titles in two parallel lists, and the order of
 * the addFragment calls fixes each page's position. The activity registers with the VipTabNotifier
 * singleton in onCreate so other code can switch to the VIP page at position 1 through
 * selectVipTab, and it clears that listener in onDestroy.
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
import com.calnelin.miyuan.event.VipTabNotifier;
import com.calnelin.miyuan.fragment.AppDownloadListFragment;
import com.calnelin.miyuan.fragment.MakeMoneyVipFragment;
import com.calnelin.miyuan.fragment.WithdrawCashFragment;

import java.util.ArrayList;
import java.util.List;

public class MakeMoneyActivity extends BaseActivity implements VipTabNotifier.VipTabListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * addFragment grows both lists together, so one position gives both a fragment and its tab
     * title.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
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

    private void setupPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        // Order matters: downloads at 0, VIP at 1, withdrawal at 2.
        adapter.addFragment(new AppDownloadListFragment(), this.getResources()
                .getString(R.string.app_download_make_money));

        adapter.addFragment(new MakeMoneyVipFragment(),  this.getResources()
                .getString(R.string.make_money_vip));

        adapter.addFragment(new WithdrawCashFragment(), this.getResources()
                .getString(R.string.withdraw_cash));

        viewPager.setAdapter(adapter);
    }

    private void registerCallback() {
        VipTabNotifier.getInstance().setListener(this);
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupPager(viewPager);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager creates the tabs from the adapter, taking their labels from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // Tapping a tab, or tapping the selected one again, moves the pager to that tab's
        // position.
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

    @Override
    public void selectVipTab() {
        // Position 1 is the VIP page because it is the second fragment added in setupPager.
        viewPager.setCurrentItem(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_make_money);

        Toolbar toolbar = initToolbar();
        if (null != toolbar) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        registerCallback();

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so the singleton stops referring to this activity once it is destroyed.
        VipTabNotifier.getInstance().setListener(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
