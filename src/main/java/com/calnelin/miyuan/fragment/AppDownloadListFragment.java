/*
 * Shows a paged list of apps in a vertical RecyclerView with pull-to-refresh and load-on-scroll,
 * 20 items per page. The view tree is built once and kept in rootView. initViews, initListeners
 * and initData must run in that order, because the listeners and the adapter need the views found
 * first. Every request goes through a new AppListCallback. Its onSuccess either replaces the
 * shared appList, when a pull-to-refresh is showing, or appends to it, then tells the adapter
 * which range changed.
 */
package com.calnelin.miyuan.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.adapter.AppListAdapter;
import com.calnelin.miyuan.api.AppListFetcher;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.AppList;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class AppDownloadListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Backing list handed to the adapter in initData. After that it is only changed in place,
     * never reassigned, and every change is followed by an adapter notification.
     */
    private List<AppList> appList;

    private AppListAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CircularProgress progressBar;

    private View rootView;

    private void initViews(){
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        progressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        // The spinner stays visible until a non-empty page arrives or a request fails.
        progressBar.setVisibility(View.VISIBLE);
    }

    private void initListeners(){
        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void initData(){
        appList = new ArrayList<AppList>();
        adapter = new AppListAdapter(getActivity(), appList);
        recyclerView.setAdapter(adapter);

        AppListCallback callback = new AppListCallback();
        // Requests page 1 with 20 items per page, the same page size that refresh and scroll
        // loading use.
        callback.fetchAppList(1, 20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the views and starts the initial load. Later calls reuse the
        // retained tree, so no second request is made when the view is asked for again.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_app_download_list, null);
            initViews();
            initListeners();
            initData();
        }
        // The view is reused; detach it from its previous parent first
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if(parent != null){
            parent.removeView(rootView);
        }
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    public void onRefresh() {
        // Pull-to-refresh restarts from page 1. The indicator is already on when this runs, so
        // onSuccess clears appList before adding the new page.
        scrollListener.reset();
        AppListCallback appListCallback = new AppListCallback();
        appListCallback.fetchAppList(1, 20);
    }

    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener(){
        @Override
        public void onLoadMore(int current_page) {
            // No extra pages are requested while a refresh is in progress, so a scroll-triggered
            // page cannot be appended to a list that the refresh reply is about to replace.
            if(!swipeRefreshLayout.isRefreshing()){
                AppListCallback callback = new AppListCallback();
                callback.fetchAppList(current_page, 20);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    class AppListCallback extends AppListFetcher{
        @Override
        public void onFailure(String content) {
            // The failure text is shown as-is. Both indicators are turned off, but appList keeps
            // its current items.
            ToastUtil.showToast(content);
            if(swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(List<AppList> list) {
            // A visible refresh indicator marks this reply as the answer to onRefresh, so the old
            // items are dropped before the new page is added. If that page is empty, the list
            // stays empty.
            if(swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
                appList.clear();
                adapter.notifyDataSetChanged();
            }
            if(list != null && list.size() > 0){
                appList.addAll(list);
                // The start position is the list size before addAll, and both branches of the
                // conditional give that same number. Example: 40 items are shown and a page of 20
                // arrives; the size becomes 60, so positions 40 to 59 are announced as inserted.
                adapter.notifyItemRangeInserted(appList.size() - list.size() == 0 ? 0 : appList.size() - list.size(), list.size());
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
