/*
 * Hosts a two-page tabbed pager, with the nearby-users page and the pictures page, and hides the
 * action bar while its view is requested. The adapter is set on the pager first, then the tab
 * strip is bound to it, and the tab selection listener moves the pager to the tapped tab. The root
 * view is inflated once and reused across onCreateView calls.
 */
package com.calnelin.miyuan.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnelin.miyuan.R;

import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends Fragment {
    private View rootView;
    private ViewPager viewPager;

    private void initViews(){
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupViewPager(viewPager);
        }

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Binding builds the tabs and their titles from the pager's adapter through getPageTitle,
        // so setupViewPager must have run first.
        tabLayout.setupWithViewPager(viewPager);
        // Both select and reselect move the pager to the tab's position; unselect needs no action.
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

    private void setupViewPager(ViewPager viewPager) {
        // The pages belong to this fragment's child manager, so they follow its lifecycle and are
        // restored with it.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        // The order of the addFragment calls fixes the tab order: nearby at position 0, pictures
        // at position 1.
        adapter.addFragment(new DiscoverNearbyFragment(), "附近");
        adapter.addFragment(new DiscoverPicturesFragment(), "图片");
        viewPager.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_discover, container, false);
            initViews();
        }
        // The view is reused; detach it from its previous parent first
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null){
            parent.removeView(rootView);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();
        return this.rootView;
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of each describes the same
     * page. addFragment is the only writer and keeps both lists the same length.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter{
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
            // Returns the stored instance. FragmentPagerAdapter asks for an item only when the
            // manager does not already hold a fragment for that position.
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
