/*
 * Lists the dating applications the user has sent, in a paged RecyclerView with pull-to-refresh.
 * The first onCreateView builds the view, wires the refresh and scroll listeners and requests page
 * 1 of 20 items with the "send" type. SendDatingLoader.onSuccess appends each page to dataList,
 * which the adapter shows, and clears it first when the response follows a pull-to-refresh. Unlike
 * the received list, this fragment does not register for dating-status events, so rows change only
 * when a request reloads them.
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
import com.calnelin.miyuan.adapter.DatingApplyAdapter;
import com.calnelin.miyuan.api.DatingListFetcher;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.DatingApply;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 我发出的约会
 */

public class SendDatingApplyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The FrameLayout wrapper returned by inflate, kept across onCreateView calls.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private CircularProgress progressBar;
    private TextView emptyText;

    private DatingApplyAdapter adapter;
    /**
     * Shared with the adapter by reference; every change is followed by an adapter notify call.
     */
    private List<DatingApply> dataList;

    /**
     * Skips load-more during a pull-to-refresh so that no page lands in a list about to be
     * cleared.
     */
    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            if (!swipeRefresh.isRefreshing()) {
                new SendDatingLoader().fetchDatingList("send", current_page, 20);
            }
        }
    };

    class SendDatingLoader extends DatingListFetcher {

        @Override
        public void onSuccess(List<DatingApply> dataList) {
            // An active refresh means this is a page-1 reload, so the old rows are cleared first.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                SendDatingApplyFragment.this.dataList.clear();
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            if (dataList != null && dataList.size() > 0) {
                SendDatingApplyFragment.this.dataList.addAll(dataList);
                // The insert starts at the old size. For example, 40 held plus 20 new gives size
                // 60, and rows 40 to 59 are announced.
                adapter.notifyItemRangeInserted(SendDatingApplyFragment.this.dataList.size() - dataList.size() == 0 ? 0 : SendDatingApplyFragment.this.dataList.size() - dataList.size(), dataList.size());
            }

            emptyText.setVisibility(View.GONE);
            // The empty message shows only when the list holds no rows after this response.
            if (SendDatingApplyFragment.this.dataList == null || SendDatingApplyFragment.this.dataList.size() == 0) {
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
        // The adapter gets the same "send" type that every request uses.
        adapter = new DatingApplyAdapter(dataList, getContext(), "send");
        recyclerView.setAdapter(adapter);
        new SendDatingLoader().fetchDatingList("send", 1, 20);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // inflate with attachToRoot true returns the FrameLayout wrapper, which becomes
            // rootView.
            rootView = inflater.inflate(R.layout.fragment_send_dating, new FrameLayout(getActivity()), true);
            initViews();
            setListeners();
            initData();
        }
        // The reused view is detached from an earlier parent so it can be attached again.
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
        // reset is called on the scroll listener before page 1 is requested. The indicator is on,
        // so onSuccess replaces the list.
        scrollListener.reset();
        new SendDatingLoader().fetchDatingList("send", 1, 20);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }
}
