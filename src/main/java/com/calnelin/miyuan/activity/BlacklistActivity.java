/*
 * Loads the blacklist in pages of 20 into a RecyclerView. The first load and each pull-to-refresh
 * request page 1, and the scroll listener asks for later pages. Every response goes to a
 * BlacklistCallback, which appends pages to the shared list or, during a refresh, replaces the
 * list. The callback also hides the spinner and progress bar and shows the empty view when nothing
 * is left.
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
import com.calnelin.miyuan.adapter.BlacklistAdapter;
import com.calnelin.miyuan.api.BlacklistFetcher;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.Blacklist;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.ui.widget.DividerItemDecoration;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 黑名单，每页20条。下拉刷新重新加载第1页，滑到底部加载下一页。
 */
public class BlacklistActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private BlacklistAdapter adapter;
    /**
     * The adapter holds this same list, so every change here must be followed by an adapter
     * notification.
     */
    private List<Blacklist> blacklists;
    private SwipeRefreshLayout refreshLayout;
    private CircularProgress progressBar;
    private TextView emptyView;

    /**
     * The progress bar stays visible until the first response arrives, and the empty view starts
     * hidden.
     */
    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, DisplayUtil.dp2px(this, 12.0F), DisplayUtil.dp2px(this, 12.0F)));
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        progressBar = (CircularProgress) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        emptyView = (TextView) findViewById(R.id.not_data);
        emptyView.setVisibility(View.GONE);
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * The list and adapter must exist before the fetch, because the callback writes into both.
     */
    private void loadData() {
        blacklists = new ArrayList<>();
        adapter = new BlacklistAdapter(blacklists);
        recyclerView.setAdapter(adapter);
        new BlacklistCallback().fetchBlacklist(1, 20);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        // Views are looked up first, because setListeners and loadData use the fields that
        // initViews assigns.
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
        // The scroll listener's state is reset before page 1 is fetched again.
        scrollListener.reset();
        new BlacklistCallback().fetchBlacklist(1, 20);
    }

    /**
     * As a field initializer, this runs before onCreate, so the listener already exists when
     * setListeners registers it.
     */
    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int page) {
            // No further page is requested while a refresh is in progress, so a later page cannot
            // be appended to the list that the refresh is about to clear.
            if (!refreshLayout.isRefreshing()) {
                new BlacklistCallback().fetchBlacklist(page, 20);
            }
        }
    };

    class BlacklistCallback extends BlacklistFetcher {
        @Override
        public void onFailure(String errorMsg) {
            // On failure the list is left as it was, and only the loading indicators are stopped.
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            ToastUtil.showToast(errorMsg);
        }

        @Override
        public void onSuccess(List<Blacklist> blacklistPage) {
            // A pull-to-refresh result replaces the current list.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
                // Clearing the list and notifying the adapter come before the new page is
                // appended.
                blacklists.clear();
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            if (blacklistPage != null && blacklistPage.size() > 0) {
                blacklists.addAll(blacklistPage);
                // The inserted range starts at the old size. Example: with 20 rows and a page of
                // 20, the list grows to 40 and rows 20 to 39 are reported.
                adapter.notifyItemRangeInserted(blacklists.size() - blacklistPage.size(), blacklistPage.size());
            }
            // The empty view depends on the list after the merge, so a refresh that returns no
            // rows shows it.
            emptyView.setVisibility(blacklists.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
