/*
 * Shows the sticker packs that StickerPackDao returns in a vertical list with 12 dp dividers, plus
 * a no-data text when there are none. The view is built once and kept in rootView, so later
 * onCreateView calls reuse it. loadPacks refills the packs list in place and runs again whenever
 * StickerPacksNotifier reports a change. The fragment registers with the notifier when the view is
 * first built and unregisters in onDestroy.
 */
package com.calnelin.miyuan.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.adapter.MyStickerPackAdapter;
import com.calnelin.miyuan.dao.sticker.StickerPackDao;
import com.calnelin.miyuan.event.StickerPacksNotifier;
import com.calnelin.miyuan.model.StickerPacks;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.ui.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的贴纸包：the packs stored by StickerPackDao. The list is read again when a pack is
 * downloaded; a removed pack leaves the list in MyStickerPackAdapter itself.
 */
public class StickerListMyFragment extends Fragment implements StickerPacksNotifier.StickerPacksListener {

    private View rootView;
    private TextView emptyText;

    private MyStickerPackAdapter adapter;
    /**
     * The one list object handed to the adapter; loadPacks clears and refills it rather than
     * assigning a new list.
     */
    private List<StickerPacks> packs = new ArrayList<>();

    private void loadPacks() {
        packs.clear();
        List<StickerPacks> stored = StickerPackDao.getAll();
        // A null result from the dao is shown as an empty list.
        if (stored != null) {
            packs.addAll(stored);
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(packs.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the view and registers the listener; adapter and emptyText
        // must exist before loadPacks, which uses both.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_sticker, container, false);
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL, DisplayUtil.dpToPx(getContext(), 12.0F), DisplayUtil.dpToPx(getContext(), 12.0F)));
            emptyText = (TextView) rootView.findViewById(R.id.not_data);
            adapter = new MyStickerPackAdapter(packs);
            recyclerView.setAdapter(adapter);
            loadPacks();
            StickerPacksNotifier.getInstance().addListener(this);
        }
        // A reused view may still sit in its old container, and adding a view that already has a
        // parent to a new one would throw.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StickerPacksNotifier.getInstance().removeListener(this);
    }

    @Override
    public void onPacksChanged(StickerPacks newPacks) {
        // The passed pack is ignored: the whole list is read again from the dao.
        loadPacks();
    }

    @Override
    public void onPackSelected(int pos) {
        // Only the no-data text is updated, from the current size of packs.
        emptyText.setVisibility(packs.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }
}
