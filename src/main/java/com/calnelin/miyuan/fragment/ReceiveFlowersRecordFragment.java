/*
 * Lists the flower records the user has received, in a paged RecyclerView with pull-to-refresh.
 * The first onCreateView builds the view, adds a divider decoration, wires the refresh and scroll
 * listeners and requests page 1 of 20 records with the "receive" type. Every response goes through
 * ReceiveFlowersLoader.onSuccess. It appends to dataList, which the adapter shows, and clears the
 * list first when the response answers a pull-to-refresh.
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.adapter.ReceiveFlowerRecordAdapter;
import com.calnelin.miyuan.api.FlowerRecordsApi;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.FlowerRecord;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.ui.widget.DividerItemDecoration;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 收到的礼物
 */

public class ReceiveFlowersRecordFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The FrameLayout wrapper returned by inflate, reused across onCreateView calls.
     */
    private View rootView;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private CircularProgress progressBar;
    private TextView emptyText;

    private ReceiveFlowerRecordAdapter adapter;
    /**
     * Shared with the adapter by reference, so each change here needs a matching notify call.
     */
    private List<FlowerRecord> dataList;

    /**
     * No page is appended while a pull-to-refresh runs, since that refresh's response will clear
     * the list.
     */
    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            if (!swipeRefresh.isRefreshing()) {
                new ReceiveFlowersLoader().requestRecords("receive", current_page, 20);
            }
        }
    };

    class ReceiveFlowersLoader extends FlowerRecordsApi {

        @Override
        public void onSuccess(List<FlowerRecord> flowerRecords) {
            // The indicator being on marks a page-1 reload, so old records are removed before the
            // new ones are inserted.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                dataList.clear();
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            if (flowerRecords != null && flowerRecords.size() > 0) {
                dataList.addAll(flowerRecords);
                // The insert starts at the old size. For example, 20 held plus 5 new gives size
                // 25, and rows 20 to 24 are announced. The zero branch equals the subtraction.
                adapter.notifyItemRangeInserted(dataList.size() - flowerRecords.size() == 0 ? 0 : dataList.size() - flowerRecords.size(), flowerRecords.size());
            }

            emptyText.setVisibility(View.GONE);
            // The empty message shows only if the list is still empty after this response.
            if (dataList == null || dataList.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFailure(String errorMsg) {
            // The rows already shown stay; the progress bar and refresh indicator stop.
            ToastUtil.showToast(errorMsg);
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Both divider values are 12dp, converted to pixels for the current screen density.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, DisplayUtil.dpToPx(getContext(), 12.0F), DisplayUtil.dpToPx(getContext(), 12.0F)));
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        progressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        emptyText = (TextView) rootView.findViewById(R.id.not_data);
        emptyText.setVisibility(View.GONE);
    }

    private void setListeners() {
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void initData() {
        dataList = new ArrayList<>();
        adapter = new ReceiveFlowerRecordAdapter(dataList);
        recyclerView.setAdapter(adapter);
        // The initial page request. The progress bar shown in initViews is hidden by either
        // callback.
        new ReceiveFlowersLoader().requestRecords("receive", 1, 20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // With attachToRoot true, inflate returns the new FrameLayout wrapper, and rootView
            // keeps that wrapper.
            rootView = inflater.inflate(R.layout.fragment_receive_flowers, new FrameLayout(getActivity()), true);
            initViews();
            setListeners();
            initData();
        }
        // A reused view is detached from any previous parent before it is returned for attachment.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onRefresh() {
        // reset is called on the scroll listener before page 1 is requested. With the indicator
        // on, onSuccess then replaces the list.
        scrollListener.reset();
        new ReceiveFlowersLoader().requestRecords("receive", 1, 20);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }
}
