/*
 * Shows dating applications on two tabs: those received and those sent. setupViewPager fills a
 * DatingPagerAdapter with the two fragments and their titles, and the order of the addFragment
 * calls sets the page and tab order. initViews binds the TabLayout to the pager after the adapter
 * is set, then adds a listener that moves the pager to the tab a user taps. onPause and onResume
 * only pass session events to MobclickAgent, with no page start or end calls.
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
import com.calnelin.miyuan.fragment.ReceiveDatingApplyFragment;
import com.calnelin.miyuan.fragment.SendDatingApplyFragment;

import java.util.ArrayList;
import java.util.List;

public class MyDatingActivity extends BaseActivity
{
    private ViewPager viewPager;

    private void initViews()
    {
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // The adapter is set only when the pager view exists; setupWithViewPager then builds the
        // tabs from the adapter's page titles.
        if(viewPager != null)
        {
            setupViewPager(viewPager);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);

        // Keeps the pager in step with the tabs: onTabSelected and onTabReselected both move it to
        // the tab's position, and onTabUnselected does nothing.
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
        // Position 0 is the received-applications fragment and position 1 the sent one, matching
        // the order of the addFragment calls below.
        DatingPagerAdapter adapter = new DatingPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(new ReceiveDatingApplyFragment(), getResources().getString(R.string.dating_to_my));

        adapter.addFragment(new SendDatingApplyFragment(), getResources().getString(R.string.my_to_dating));

        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_dating);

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
     * Keeps fragments and titles in two parallel lists that addFragment always grows together, so
     * index n in one matches index n in the other. getCount uses the fragment list, and getItem
     * and getPageTitle read by the same position. After two calls the count is 2, and position 1
     * returns the second fragment and the second title.
     */
    static class DatingPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> fragments = new ArrayList<>();

        private final List<String> titles = new ArrayList<>();

        public DatingPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        /**
         * Call before the adapter is given to the pager, since getCount is read from the current
         * list size.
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
