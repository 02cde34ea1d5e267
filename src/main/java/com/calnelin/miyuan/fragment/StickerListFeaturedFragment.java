/*
 * Lists sticker packs from StickerPacksApi, 20 per page, for the list type returned by
 * getPackType. A subclass can override that method to change which list every request asks for.
 * Loading follows a fixed path: page 1 from initData, later pages from the scroll listener, and
 * page 1 again on pull to refresh. Each StickerPacksLoader appends its rows, or replaces them
 * while a refresh is showing. The fragment registers with StickerPacksNotifier in setListeners and
 * unregisters in onDestroy. Its callbacks only rebind the rows.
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
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.adapter.StickerPackDownloadAdapter;
import com.calnelin.miyuan.api.StickerPacksApi;
import com.calnelin.miyuan.event.StickerPacksNotifier;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.StickerPacks;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.ui.widget.DividerItemDecoration;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 精选贴纸包，每页20个，可下载。Rows are rebound when a pack is downloaded or removed elsewhere,
 * so their download state stays current.
 */
public class StickerListFeaturedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        StickerPacksNotifier.StickerPacksListener {

    private View rootView;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private CircularProgress progressBar;
    private TextView emptyText;

    private StickerPackDownloadAdapter adapter;
    /**
     * Shared with the adapter, which reads it directly. Every change is followed by a notify call.
     */
    private List<StickerPacks> packs;

    /**
     * type of sticker_packs/list: 1 featured packs, 0 all packs (2, the default packs, is what
     * MainActivity stores at start).
     */
    protected int getPackType() {
        // Read at every fetch, so an override affects the first page, later pages and refreshes
        // alike.
        return 1;
    }

    /**
     * Loading more is skipped while a refresh runs, so no page is appended to rows that are about
     * to be replaced.
     */
    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener() {
        @Override
        public void onLoadMore(int current_page) {
            if (!swipeRefresh.isRefreshing()) {
                new StickerPacksLoader().fetchStickerPacks(current_page, 20, getPackType());
            }
        }
    };

    class StickerPacksLoader extends StickerPacksApi {
        @Override
        public void onSuccess(List<StickerPacks> result) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
                // Cleared and notified before the new rows are added, so the range inserted below
                // starts at position zero.
                packs.clear();
                adapter.notifyDataSetChanged();
            }
            progressBar.setVisibility(View.GONE);
            if (result != null && result.size() > 0) {
                packs.addAll(result);
                // For example, with 20 packs shown and 20 arriving, the size becomes 40 and
                // positions 20 to 39 are inserted.
                adapter.notifyItemRangeInserted(packs.size() - result.size(), result.size());
            }
            // Set after every result, so an empty first page or an empty refresh shows the empty
            // text.
            emptyText.setVisibility(packs.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onFailure(String errorMsg) {
            // On failure the packs already shown are kept, and only the loading indicators are
            // hidden.
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
            ToastUtil.showToast(errorMsg);
        }
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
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
        // Registered once, because setListeners runs only on the first onCreateView. This pairs it
        // with the single removal in onDestroy.
        StickerPacksNotifier.getInstance().addListener(this);
    }

    private void initData() {
        packs = new ArrayList<>();
        adapter = new StickerPackDownloadAdapter(packs);
        recyclerView.setAdapter(adapter);
        new StickerPacksLoader().fetchStickerPacks(1, 20, getPackType());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated without attaching, so the parent check below matters only when a cached
            // view is returned again.
            rootView = inflater.inflate(R.layout.fragment_sticker_list, container, false);
            initViews();
            setListeners();
            initData();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // A cached view still attached to an earlier container is detached before it is returned.
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is removed when the fragment is destroyed, not when its view is. It keeps
        // getting callbacks while the view is gone but the fragment is still alive.
        StickerPacksNotifier.getInstance().removeListener(this);
    }

    @Override
    public void onRefresh() {
        scrollListener.reset();
        new StickerPacksLoader().fetchStickerPacks(1, 20, getPackType());
    }

    @Override
    public void onPacksChanged(StickerPacks newPacks) {
        // The changed pack is not used here. Every row is rebound so its download state is read
        // again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPackSelected(int pos) {
        // The position is ignored, and all rows are rebound.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page that onResume started, using the runtime class name, so a
        // subclass reports under its own name.
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }
}
