/*
 * Shows a paged list of follows, with pull-to-refresh and load-more on scroll. Every request uses
 * a new FollowListCallback with a page size of 10. loadData asks for page 1, onRefresh resets the
 * scroll listener and asks for page 1 again, and the scroll listener asks for later pages while no
 * refresh is running. All results land in the one follows list the adapter wraps: onSuccess clears
 * it first when a refresh is in progress, then appends the page and shows the empty view if the
 * list is still empty. Umeng page tracking is paired across onResume and onPause.
 */
package com.calnelin.miyuan.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.FollowAdapter;
import com.calnelin.miyuan.api.FollowListApi;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.Follow;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.ui.widget.DividerItemDecoration;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class FollowActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private FollowAdapter adapter;
    private List<Follow> follows;
    private SwipeRefreshLayout refreshLayout;
    private CircularProgress progressBar;
    private TextView emptyView;

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Both 12dp insets are converted to pixels for this screen's density before the divider is
        // built.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, DisplayUtil.dp2px(this, 12.0F), DisplayUtil.dp2px(this, 12.0F)));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        progressBar = (CircularProgress) findViewById(R.id.progressBar);
        // The spinner stays until the first successful page, and the empty view starts hidden.
        progressBar.setVisibility(View.VISIBLE);
        emptyView = (TextView) findViewById(R.id.no_support_data);
        emptyView.setVisibility(View.GONE);

    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(this);
        // scrollListener is a field with an initializer, so it already exists when onCreate
        // reaches this call.
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void loadData() {
        follows = new ArrayList<>();
        adapter = new FollowAdapter(follows);
        recyclerView.setAdapter(adapter);
        FollowListCallback callback = new FollowListCallback();
        // First page with 10 items; onRefresh and onLoadMore use the same page size.
        callback.fetchFollowList(1, 10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow);
        Toolbar toolbar = initToolbar();
        if(toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        initViews();
        setListeners();
        loadData();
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

    @Override
    public void onRefresh() {
        // The list starts over from page 1 on refresh, so the listener's paging is reset along
        // with it.
        scrollListener.reset();
        FollowListCallback callback = new FollowListCallback();
        callback.fetchFollowList(1, 10);
    }

    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int page) {
            // Skipped during a refresh, because onSuccess treats any result that arrives while
            // refreshing as a refresh and clears the list first.
            if (!refreshLayout.isRefreshing()) {
                FollowListCallback callback = new FollowListCallback();
                callback.fetchFollowList(page, 10);
            }
        }
    };

    class FollowListCallback extends FollowListApi {
        @Override
        public void onFailure(String errorMsg) {
            // Ends a pull refresh; the progress bar is left as it is.
            refreshLayout.setRefreshing(false);
            ToastUtil.showToast(errorMsg);
        }

        @Override
        public void onSuccess(List<Follow> followPage) {
            // A pull-to-refresh result replaces the current list
            if(refreshLayout.isRefreshing()) {
                // The clear is reported to the adapter before the new page is inserted, so the row
                // counts stay in step.
                refreshLayout.setRefreshing(false);
                follows.clear();
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            if (followPage != null && followPage.size() > 0) {
                follows.addAll(followPage);
                // The first inserted row is the old size. With 10 rows and a page of 10, follows
                // grows to 20 and rows 10 to 19 are inserted; after a refresh clear the start is
                // 0.
                adapter.notifyItemRangeInserted((follows.size() - followPage.size() == 0? 0 : follows.size() - followPage.size()), followPage.size());
            }
            // The empty view shows only when the list is still empty after this page, for example
            // when a refresh returns nothing.
            emptyView.setVisibility(View.GONE);
            if(follows == null || follows.size() == 0){
               emptyView.setVisibility(View.VISIBLE);
            }

        }
    }
}
