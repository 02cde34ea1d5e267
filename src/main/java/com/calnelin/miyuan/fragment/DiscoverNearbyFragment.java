/*
 * Shows nearby users in a two-column grid with pull-to-refresh and load-on-scroll, 20 users per
 * page. The views are built once, then the listeners are attached and the first page is requested.
 * Each request uses a fresh UserListCallback. Its onSuccess replaces the users list when a refresh
 * is showing and otherwise appends the page, notifying the adapter of only the inserted range.
 */
package com.calnelin.miyuan.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.adapter.NearbyUserAdapter;
import com.calnelin.miyuan.api.NearbyUsersApi;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class DiscoverNearbyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private List<User>  users;

    private NearbyUserAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CircularProgress progressBar;

    private View rootView;

    private void initViews(){
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // Two spans per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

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
        users = new ArrayList<>();
        adapter = new NearbyUserAdapter(users);
        recyclerView.setAdapter(adapter);

        // Initial request for page 1. The spinner made visible in initViews is hidden by the first
        // non-empty page or by a failure.
        requestUsers();
    }

    private void requestUsers(){
        UserListCallback userListCallback = new UserListCallback();
        userListCallback.requestNearbyUsers(1, 20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, listeners and the first request are set up only once; later calls return the same
        // tree.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_discover_nearby, container, false);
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
    public void onRefresh() {
        // Restarts at page 1. Because the refresh indicator is already on, onSuccess will clear
        // users before adding the reply.
        scrollListener.reset();
        requestUsers();
    }

    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener(){
        @Override
        public void onLoadMore(int current_page) {
            // Scroll-triggered pages are skipped during a refresh, so they cannot mix with the
            // list being replaced.
            if(!swipeRefreshLayout.isRefreshing()){
                UserListCallback callback = new UserListCallback();
                callback.requestNearbyUsers(current_page, 20);
            }
        }
    };

    class UserListCallback extends NearbyUsersApi {
        @Override
        public void onFailure(String content) {
            // Failure stops the refresh indicator and the central spinner; current users remain.
            ToastUtil.showToast(content);
            if(swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
            }
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(List<User> page) {
            // Refresh reply: the current users are dropped and a full change is announced, then
            // the new page is added below. An empty refresh reply leaves the grid empty and the
            // spinner as it was.
            if(swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
                users.clear();
                adapter.notifyDataSetChanged();
            }
            if(page != null && page.size() > 0){
                users.addAll(page);
                // The inserted range starts at the size before addAll, which both branches
                // compute. Example: 20 users are shown and a page of 20 arrives; the size becomes
                // 40, so positions 20 to 39 are announced.
                adapter.notifyItemRangeInserted(users.size() - page.size() == 0 ? 0 : users.size() - page.size(), page.size());
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
