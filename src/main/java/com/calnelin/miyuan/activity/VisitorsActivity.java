/*
 * Shows who visited the user's profile, or a prompt to become a member when the list may not be
 * shown. Once the list is shown, visitors and adapter are created together and filled by
 * VisitorsListCallback fetches of 20 items per page. Fetches start when the list first appears, on
 * pull-to-refresh for page 1, and from the endless scroll listener for later pages. Each fetch's
 * onSuccess uses the swipe layout's refreshing state to tell a refresh from a load-more, and
 * clears the list only for a refresh.
 */
package com.calnelin.miyuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.VisitorAdapter;
import com.calnelin.miyuan.api.VisitorsFetcher;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.Visitors;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.ui.widget.DividerItemDecoration;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 浏览用户
 */
public class VisitorsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CircularProgress progressBar;
    private TextView notVisitorsText;

    private RelativeLayout noVipLayout;
    private FrameLayout visitorsLayout;
    private TextView greetUserNameText;
    private TextView visitorsNumText;
    private FancyButton openVipButton;

    private List<Visitors> visitors;
    private VisitorAdapter adapter;

    /**
     * Load-more is skipped while a pull-to-refresh is running, so no page append starts while page
     * 1 is being reloaded.
     */
    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int page) {
            if (!swipeRefreshLayout.isRefreshing()) {
                new VisitorsListCallback().fetchVisitors(page, 20);
            }
        }
    };

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, DisplayUtil.dpToPx(this, 12), DisplayUtil.dpToPx(this, 12)));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        progressBar = (CircularProgress) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        notVisitorsText = (TextView) findViewById(R.id.not_visitors_data);
        notVisitorsText.setVisibility(View.GONE);

        openVipButton = (FancyButton) findViewById(R.id.open_vip);

        noVipLayout = (RelativeLayout) findViewById(R.id.no_vip_lay);
        visitorsLayout = (FrameLayout) findViewById(R.id.visitors_lay);
        greetUserNameText = (TextView) findViewById(R.id.greet_user_name);
        visitorsNumText = (TextView) findViewById(R.id.visitors_num);
    }

    private void setListeners() {
        swipeRefreshLayout.setOnRefreshListener(this);
        openVipButton.setOnClickListener(this);
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * The list is shown in either of two cases: channelStatus is nonzero and the user's
     * latestVCode equals the running app's version code, or the user is a member; otherwise the
     * member prompt greets the user by nickname and shows the unread visitor count.
     */
    private void updateVipState() {
        if (AppConfig.getUser().channelStatus != 0
                && AppConfig.getUser().latestVCode == AppConfig.getVersionCode()) {
            showVisitorList();
        } else {
            if (AppConfig.getUser() != null && AppConfig.getUser().isMember) {
                showVisitorList();
            } else {
                noVipLayout.setVisibility(View.VISIBLE);
                visitorsLayout.setVisibility(View.GONE);
                greetUserNameText.setText(String.format(getResources().getString(
                        R.string.greet_user_name_format), AppConfig.getUser().nickname));
                // The count goes through Html.fromHtml, so markup in the format string is rendered
                // rather than shown as text.
                visitorsNumText.setText(Html.fromHtml(String.format(
                        getString(R.string.visitors_num_format),
                        AppConfig.getUser().visitorsUnreadNum)));
            }
        }
    }

    /**
     * Creates a fresh list and adapter on each call, so a second call drops any rows already
     * loaded before page 1 is fetched again.
     */
    public void showVisitorList() {
        noVipLayout.setVisibility(View.GONE);
        visitorsLayout.setVisibility(View.VISIBLE);

        visitors = new ArrayList<>();
        adapter = new VisitorAdapter(visitors);
        recyclerView.setAdapter(adapter);
        new VisitorsListCallback().fetchVisitors(1, 20);
    }

    @Override
    public void onClick(View v) {
        // Only the open-VIP button is wired to this listener, and it leads to
        // MemberCenterActivity.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.open_vip:
                intent.setClass(VisitorsActivity.this, MemberCenterActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitors);
        Toolbar mToolbar = initToolbar();
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        initViews();
        setListeners();
        updateVipState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRefresh() {
        scrollListener.reset();
        new VisitorsListCallback().fetchVisitors(1, 20);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    class VisitorsListCallback extends VisitorsFetcher {
        @Override
        public void onFailure(String errorInfo) {
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            ToastUtil.showToast(errorInfo);
        }

        @Override
        public void onSuccess(List<Visitors> visitorList) {
            // A refreshing swipe layout marks this response as a page-1 reload, so the old rows
            // are cleared before the new ones are appended.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
                visitors.clear();
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            if (visitorList != null && visitorList.size() > 0) {
                visitors.addAll(visitorList);
                // The insert starts at the old size: with 20 rows present and 20 received the size
                // becomes 40 and rows 20 to 39 are inserted; on an empty list both branches give
                // 0.
                adapter.notifyItemRangeInserted(visitors.size() - visitorList.size() == 0 ? 0
                        : (visitors.size() - visitorList.size()), visitorList.size());
            }
            notVisitorsText.setVisibility(View.GONE);
            // The empty text appears only when no rows remain after this response, for example a
            // refresh that returns nothing.
            if (visitors == null || visitors.size() == 0) {
                notVisitorsText.setVisibility(View.VISIBLE);
            }
        }
    }
}
