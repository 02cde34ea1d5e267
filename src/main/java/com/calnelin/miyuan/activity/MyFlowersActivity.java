/*
 * Shows flower records on two tabs: flowers received and flowers sent. setupViewPager puts the two
 * record fragments and their titles into a FlowersPagerAdapter, and that call order decides which
 * tab comes first. initViews then binds the TabLayout to the pager and adds a listener so a tapped
 * tab selects the matching page. onPause and onResume only report session events to MobclickAgent.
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
import com.calnelin.miyuan.fragment.ReceiveFlowersRecordFragment;
import com.calnelin.miyuan.fragment.SendFlowersRecordFragment;

import java.util.ArrayList;
import java.util.List;

public class MyFlowersActivity extends BaseActivity
{
    private ViewPager viewPager;

    private void initViews()
    {
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // The adapter is attached only when the pager is found in the layout; the tabs set up next
        // take their labels from getPageTitle.
        if(viewPager != null)
        {
            setupViewPager(viewPager);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);

        // Moves the pager whenever a tab is chosen: onTabSelected and onTabReselected set the
        // current item to the tab's position, and onTabUnselected is left empty.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });
    }

    private void setupViewPager(ViewPager viewPager)
    {
        // The received-flowers fragment becomes position 0 and the sent-flowers fragment position
        // 1.
        FlowersPagerAdapter adapter = new FlowersPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new ReceiveFlowersRecordFragment(), getResources().getString(R.string.receive_flowers));

        adapter.addFragment(new SendFlowersRecordFragment(), getResources().getString(R.string.send_flowers));

        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_flowers);

        Toolbar toolbar = initToolbar();
        if (null != toolbar)
        {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        initViews();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MobclickAgent.onResume(this);
    }

    /**
     * Holds fragments and titles in parallel lists; each addFragment call appends to both, so a
     * position selects a fragment and its title together. getCount returns the fragment count, and
     * with the two calls above it is 2, so positions 0 and 1 are valid for getItem and
     * getPageTitle.
     */
    static class FlowersPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> fragments = new ArrayList();

        private final List<String> titles = new ArrayList();

        public FlowersPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * Appending order is the tab order, and pages should be added before the adapter is set on
         * the pager.
         */
        public void addFragment(Fragment fragment, String title)
        {
            fragments.add(fragment);

            titles.add(title);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }
    }
}
