/*
 * Shows pictures in a two-column vertical staggered grid, 40 per page. Pages are loaded on first
 * display, on pull-to-refresh and when the scroll listener asks for more. State lives in the
 * pictures list shared with the adapter. Each request builds a new PictureListCallback, whose
 * onSuccess either replaces or extends that list depending on whether the refresh indicator is on.
 * Page start and end are reported to the analytics agent from onResume and onPause.
 */
package com.calnelin.miyuan.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.adapter.DiscoverPictureAdapter;
import com.calnelin.miyuan.api.DiscoverPictureApi;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.model.Picture;
import com.calnelin.miyuan.ui.widget.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class DiscoverPicturesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private View rootView;
    private RecyclerView recyclerView;
    private DiscoverPictureAdapter adapter;
    private CircularProgress progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    private List<Picture> pictures;

    private void initViews(){
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
        // The staggered layout packs cells of different heights into two columns instead of
        // aligning them in rows.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        progressBar = (CircularProgress) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
    }

    private void initListeners(){
        recyclerView.addOnScrollListener(scrollListener);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    private void initData(){
        pictures = new ArrayList<>();
        adapter = new DiscoverPictureAdapter(pictures);
        recyclerView.setAdapter(adapter);
        // Requests page 1 only after the adapter is attached, so the reply has a list and an
        // adapter to update.
        loadPictures();
    }

    private void loadPictures(){
        PictureListCallback callback = new PictureListCallback();
        callback.loadPictures(1, 40);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_discover_picture, container, false);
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
    public void onPause() {
        // Reported under the class name, the same name onResume uses, so page end and page start
        // pair up.
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onRefresh() {
        loadPictures();
        scrollListener.reset();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    EndlessRecyclerOnScrollListener scrollListener = new EndlessRecyclerOnScrollListener(){
        @Override
        public void onLoadMore(int current_page) {
            // Scroll-triggered pages are not requested while a refresh is running.
            if(!swipeRefreshLayout.isRefreshing()){
                PictureListCallback callback = new PictureListCallback();
                callback.loadPictures(current_page, 40);
            }
        }
    };

    class PictureListCallback extends DiscoverPictureApi {
        @Override
        public void onFailure(String content) {
            // Shows the failure text and stops the refresh indicator; pictures and the spinner are
            // left as they are.
            ToastUtil.showToast(content);

            if(swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onSuccess(List<Picture> page) {
            // Refresh reply: the old pictures are cleared and a full change is notified before the
            // new page is added. An empty page here leaves the grid empty.
            if(swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setRefreshing(false);
                pictures.clear();
                adapter.notifyDataSetChanged();
            }
            if(page != null && page.size() > 0){
                pictures.addAll(page);
                // The start position is the size before addAll. Example: 40 pictures are shown and
                // 40 more arrive; the size becomes 80, so positions 40 to 79 are reported as
                // inserted.
                adapter.notifyItemRangeInserted(pictures.size() - page.size() == 0 ? 0 : pictures.size() - page.size(), page.size());
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
