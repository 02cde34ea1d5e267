/*
 * Lists the dating applications the user has received, in a paged RecyclerView with
 * pull-to-refresh. The first onCreateView builds the view, wires the refresh and scroll listeners,
 * registers for dating-status events and requests page 1, with 20 items under the "receive" type.
 * Each response goes through ReceiveDatingLoader.onSuccess. It appends rows to dataList, which the
 * adapter shows, and first empties the list when a pull-to-refresh is running. Status changes from
 * DatingStatusNotifier update matching rows in place.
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
import com.calnelin.miyuan.event.DatingStatusNotifier;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.DatingApply;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 收到的约会
 */

public class ReceiveDatingApplyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, DatingStatusNotifier.DatingStatusListener {

    /**
     * The FrameLayout wrapper returned by inflate, reused across onCreateView calls.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private CircularProgress progressBar;
    private TextView emptyText;

    private DatingApplyAdapter adapter;
    /**
     * Held by this fragment and shared with the adapter by reference, so every change to it is
     * followed by a matching adapter notify call.
     */
    private List<DatingApply> dataList;

    /**
     * Load-more is skipped while a pull-to-refresh runs, so a later page cannot be appended to a
     * list that the refresh response is about to clear.
     */
    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            if (!swipeRefresh.isRefreshing()) {
                new ReceiveDatingLoader().fetchDatingList("receive", current_page, 20);
            }
        }
    };

    class ReceiveDatingLoader extends DatingListFetcher {

        @Override
        public void onSuccess(List<DatingApply> dataList) {
            // While the refresh indicator is on, this response is a page-1 reload, so the old rows
            // are dropped before the new ones are added.
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                ReceiveDatingApplyFragment.this.dataList.clear();
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            if (dataList != null && dataList.size() > 0) {
                ReceiveDatingApplyFragment.this.dataList.addAll(dataList);
                // The start index is the old size. With 20 rows held and 20 new ones, the size
                // becomes 40 and rows 20 to 39 are announced as inserted. The zero branch gives
                // the same value as the subtraction.
                adapter.notifyItemRangeInserted(ReceiveDatingApplyFragment.this.dataList.size() - dataList.size() == 0 ? 0 : ReceiveDatingApplyFragment.this.dataList.size() - dataList.size(), dataList.size());
            }

            emptyText.setVisibility(View.GONE);
            // The empty message shows only when no rows remain after this response, for example a
            // first page with no items.
            if (ReceiveDatingApplyFragment.this.dataList == null || ReceiveDatingApplyFragment.this.dataList.size() == 0) {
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
        DatingStatusNotifier.getInstance().addListener(this);
    }

    private void initData() {
        dataList = new ArrayList<>();
        // The type string given to the adapter matches the one sent with every request.
        adapter = new DatingApplyAdapter(dataList, getContext(), "receive");
        recyclerView.setAdapter(adapter);
        // The first page is requested as soon as the view is built. The progress bar that
        // initViews shows stays until a response arrives.
        new ReceiveDatingLoader().fetchDatingList("receive", 1, 20);
    }

    @Override
    public void onDatingStatusChanged(int id, int datingStatus) {
        if (dataList == null || dataList.size() <= 0) {
            return;
        }
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).id == id) {
                dataList.get(i).datingStatus = datingStatus;
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Called with attachToRoot true, inflate returns the new FrameLayout rather than the
            // layout's own root. rootView is therefore that wrapper, and findViewById searches
            // inside it.
            rootView = inflater.inflate(R.layout.fragment_receive_dating, new FrameLayout(getActivity()), true);
            initViews();
            setListeners();
            initData();
        }
        // Detaches the reused view from any earlier parent so it can be attached again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration in setListeners. Until then, status events still reach the list
        // while its view is off screen.
        DatingStatusNotifier.getInstance().removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onRefresh() {
        // reset is called on the scroll listener before page 1 is requested. The refresh indicator
        // is already on, so onSuccess replaces the list rather than appending to it.
        scrollListener.reset();
        new ReceiveDatingLoader().fetchDatingList("receive", 1, 20);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }
}
