package com.calnelin.miyuan.ui.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Asks for the next page when the last visible item comes within VISIBLE_THRESHOLD items of the
 * end. Page 1 is the caller's first load, so the first call is onLoadMore(2). Each page is asked
 * for once: the next request waits until the item count has changed, so an empty or failed
 * page ends the paging until reset().
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 5;
    private int currentPage = 1;
    /**
     * Item count when the last page was asked for; -1 before any request.
     */
    private int requestedAtCount = -1;

    public abstract void onLoadMore(int page);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        int itemCount = manager.getItemCount();
        if (itemCount == 0 || itemCount == requestedAtCount) {
            return;
        }
        if (findLastVisiblePosition(manager) + VISIBLE_THRESHOLD >= itemCount - 1) {
            requestedAtCount = itemCount;
            currentPage++;
            onLoadMore(currentPage);
        }
    }

    /**
     * Starts over from page 1, as after a refresh.
     */
    public void reset() {
        currentPage = 1;
        requestedAtCount = -1;
    }

    private int findLastVisiblePosition(RecyclerView.LayoutManager manager) {
        if (manager instanceof StaggeredGridLayoutManager) {
            int last = -1;
            for (int position : ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
            return last;
        }
        return ((LinearLayoutManager) manager).findLastVisibleItemPosition();
    }
}
