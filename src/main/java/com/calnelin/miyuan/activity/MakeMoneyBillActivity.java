/*
 * Shows the user's bills in a vertical list that supports pull-to-refresh and loading further
 * pages on scroll. onCreate builds the views, attaches the refresh and scroll listeners, and then
 * requests page 1 with 20 items per page. Every request, whether it comes from the first load, a
 * refresh or a scroll, uses a new BillResultHandler, whose callbacks write into the shared bills
 * list and the adapter. The refresh spinner's state decides how a result is applied: while it is
 * spinning the old items are cleared first, and otherwise the page is appended.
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
import com.calnelin.miyuan.adapter.MakeMoneyBillAdapter;
import com.calnelin.miyuan.api.MakeMoneyBillListApi;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.MakeMoneyBill;
import com.calnelin.miyuan.ui.widget.DividerItemDecoration;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class MakeMoneyBillActivity extends BaseActivity  implements
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * 帐单列表
     */
    private RecyclerView recyclerView;
    /**
     * Same list instance that is passed to the adapter, so items added here appear on screen once
     * the adapter is notified; only loadData replaces it.
     */
    private List<MakeMoneyBill> bills;
    /**
     * Shown only when a successful response leaves the list with no items.
     */
    private TextView emptyView;

    /**
     * 帐单列表适配器
     */
    private MakeMoneyBillAdapter adapter;

    /**
     * 动画进度条
     */
    private CircularProgress progressBar;

    /**
     * 下拉刷新控件
     */
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_money_bill);

        // init Toolbar
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        // initViews must run first because bindListeners and loadData use the fields it assigns.
        initViews();
        bindListeners();
        loadData();
    }

    private void initViews() {
        // recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Both divider insets are 12dp converted to pixels for the current screen density.
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL, DisplayUtil.dp2px(this, 12.0F), DisplayUtil.dp2px(this, 12.0F)));

        // refresh layout
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // progress bar
        progressBar = (CircularProgress) findViewById(R.id.progressBar);
        // Stays visible until the first response, success or failure, hides it.
        progressBar.setVisibility(View.VISIBLE);

        // tips view
        emptyView = (TextView) findViewById(R.id.not_data);
        emptyView.setVisibility(View.GONE);
    }

    private void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        // The scroll listener calls onLoadMore with the page number it computes.
        recyclerView.addOnScrollListener(loadMoreListener);
    }

    /**
     * 加载列表数据
     */
    private void loadData() {
        // The list and adapter are created before the request so the callbacks always have a
        // target to append to.
        bills = new ArrayList<>();
        adapter = new MakeMoneyBillAdapter(this, bills);
        recyclerView.setAdapter(adapter);

        new BillResultHandler().fetchBillList(1, 20);
    }

    /**
     * recyclerview 加载更多处理实例
     */
    EndlessRecyclerOnScrollListener loadMoreListener =
            new EndlessRecyclerOnScrollListener() {
                @Override
                public void onLoadMore(int pageNo) {
                    // While a pull-to-refresh is running, further pages are not requested, so a
                    // later page cannot be appended to a list that is about to be cleared.
                    if (refreshLayout.isRefreshing()) {
                        return;
                    }

                    new BillResultHandler().fetchBillList(pageNo, 20);
                }
            };

    @Override
    public void onRefresh() {
        // Resetting the scroll listener before the page 1 request makes paging start again from
        // the top of the reloaded list.
        loadMoreListener.reset();
        new BillResultHandler().fetchBillList(1, 20);
    }

    /**
     * Request callbacks that update this activity's list and views; each fetch creates a new
     * instance.
     */
    class BillResultHandler extends MakeMoneyBillListApi {
        @Override
        public void onFailure(String errorMessage) {
            // Items already loaded are kept on failure; only the progress indicators are cleared.
            ToastUtil.showToast(errorMessage);
            progressBar.setVisibility(View.GONE);
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onSuccess(List<MakeMoneyBill> list) {
            // A spinning refresh layout means this response belongs to onRefresh, so the old items
            // are removed before the new page is added.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
                bills.clear();
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            // A null or empty page adds nothing, but the empty-view check below still runs.
            if (list != null && list.size() > 0) {
                bills.addAll(list);
                // The insert starts at the old size. For example, 20 items plus a new page of 20
                // gives a size of 40, so 20 items are inserted at index 20; on the first page the
                // start is 0.
                adapter.notifyItemRangeInserted(
                        bills.size() - list.size() == 0
                                ? 0
                                : bills.size() - list.size(), list.size());
            }

            // show tips
            emptyView.setVisibility(View.GONE);
            // The tip is shown only when there is still no item after this response is applied.
            if (bills == null || bills.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page tracking starts here and is closed by the matching calls in onPause.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }
}
