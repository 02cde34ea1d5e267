/*
 * Shows the flower gifts the user has sent, fetched 20 per page from FlowerRecordsApi with the
 * type "send". onCreateView builds the views once and then runs setListeners and initData, which
 * need those views. initData loads page 1. The scroll listener asks for later pages, and pull to
 * refresh resets the paging and asks for page 1 again. Each request's SendFlowersLoader either
 * appends its rows to dataList or, while a refresh is showing, replaces them. dataList is the same
 * list the adapter displays.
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
import com.calnelin.miyuan.adapter.SendFlowerRecordAdapter;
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
 * 送出的礼物
 */

public class SendFlowersRecordFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View rootView;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private CircularProgress progressBar;
    private TextView emptyText;

    private SendFlowerRecordAdapter adapter;
    /**
     * The adapter reads this list directly, so each change must be followed by a notify call on
     * the adapter.
     */
    private List<FlowerRecord> dataList;

    /**
     * Pages are skipped while a refresh runs, so they are not appended to rows that the refresh is
     * about to clear.
     */
    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            if (!swipeRefresh.isRefreshing()) {
                new SendFlowersLoader().requestRecords("send", current_page, 20);
            }
        }
    };

    class SendFlowersLoader extends FlowerRecordsApi {

        @Override
        public void onSuccess(List<FlowerRecord> flowerRecords) {
            // A page that arrives while refreshing replaces the old rows.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                // The list is cleared and the adapter told before the new rows are added, so the
                // positions notified below start from zero.
                dataList.clear();
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            if (flowerRecords != null && flowerRecords.size() > 0) {
                dataList.addAll(flowerRecords);
                // The start position is the old size. For example, with 20 rows shown and 20
                // arriving, the size becomes 40 and rows 20 to 39 are inserted.
                adapter.notifyItemRangeInserted(dataList.size() - flowerRecords.size(), flowerRecords.size());
            }
            // Set after every result, so an empty first page or an empty refresh shows the empty
            // text.
            emptyText.setVisibility(dataList.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onFailure(String errorMsg) {
            // On failure the rows already shown are kept, and only the loading indicators are
            // hidden.
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            ToastUtil.showToast(errorMsg);
        }
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Divider spacing of 12 dp is converted to pixels for this screen's density.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, DisplayUtil.dpToPx(getContext(), 12.0F), DisplayUtil.dpToPx(getContext(), 12.0F)));
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        progressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        // Visible until the first response, success or failure, hides it.
        progressBar.setVisibility(View.VISIBLE);
        emptyText = (TextView) rootView.findViewById(R.id.not_data);
        emptyText.setVisibility(View.GONE);
    }

    private void setListeners() {
        swipeRefresh.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void initData() {
        // The list must exist before the adapter takes it, and the adapter must be set before the
        // first response arrives.
        dataList = new ArrayList<>();
        adapter = new SendFlowerRecordAdapter(dataList);
        recyclerView.setAdapter(adapter);
        new SendFlowersLoader().requestRecords("send", 1, 20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflating into a new FrameLayout with attachToRoot true returns that FrameLayout, so
            // rootView is the wrapper, not the layout's own root.
            rootView = inflater.inflate(R.layout.fragment_receive_flowers, new FrameLayout(getActivity()), true);
            initViews();
            setListeners();
            initData();
        }
        // The cached rootView may still belong to the previous container when the view is created
        // again, and it must be detached before it can be returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page that onResume started, using the class name as the page name.
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onRefresh() {
        // Resetting first makes later scroll loads start again after page 1.
        scrollListener.reset();
        new SendFlowersLoader().requestRecords("send", 1, 20);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }
}
