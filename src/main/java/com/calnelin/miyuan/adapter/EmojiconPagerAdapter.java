/*
 * Supplies the pages of an emoji and sticker picker. Page 0 holds an emoji grid, and each later
 * page holds a sticker grid for the pack at the same index. The page count equals the number of
 * packs, so the pack at index 0 is never queried and only reserves the emoji page's slot.
 */
package com.calnelin.miyuan.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.dao.sticker.StickerDao;
import com.calnelin.miyuan.model.Emoji;
import com.calnelin.miyuan.model.Sticker;
import com.calnelin.miyuan.model.StickerPacks;
import com.calnelin.miyuan.preference.EmojiHelper;

import java.util.List;

public class EmojiconPagerAdapter extends PagerAdapter {
	private List<StickerPacks> stickerPacks;
	private List<Emoji> emojis;

	private StickerAdapter.OnStickerClickListener stickerListener;

	/**
	 * Holds only the adapter of the most recently created sticker page.
	 */
	private StickerAdapter stickerAdapter;
	private EmojiAdapter emojiAdapter;

	public EmojiconPagerAdapter(List<StickerPacks> stickerPacks) {
		this.stickerPacks = stickerPacks;
		// The emoji adapter is built once here and reused each time page 0 is recreated.
		initEmojis();
	}

	private void initEmojis() {
		emojis = EmojiHelper.getInstance().getEmojis();
		emojiAdapter = new EmojiAdapter(emojis);
	}

	public List<StickerPacks> getStickerPacks() {
		return stickerPacks;
	}

	public void setEmojiListener(EmojiAdapter.OnEmojiClickListener emojiListener) {
		if (emojiAdapter != null) {
			emojiAdapter.setOnEmojiClickListener(emojiListener);
		}
	}

	public void setStickerListener(StickerAdapter.OnStickerClickListener stickerListener) {
		// Only stored here. It reaches sticker pages created after this call, not pages already
		// shown.
		this.stickerListener = stickerListener;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return stickerPacks == null ? 0 : stickerPacks.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = LayoutInflater.from(container.getContext()).inflate(R.layout.item_stickers_page,
				container, false);
		RecyclerView mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerview);
		if (position == 0) {
			mRecyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), 7));
			EmojiHelper.getInstance().initEmojis();
			mRecyclerView.setAdapter(emojiAdapter);
		} else {
			List<Sticker> stickers = StickerDao.queryStickersByPack(stickerPacks.get(position).id);
			mRecyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), 4));
			// Each sticker page gets its own adapter over the stickers queried for that pack's id.
			stickerAdapter = new StickerAdapter(stickers);
			if (stickerListener != null) {
				stickerAdapter.setOnStickerClickListener(stickerListener);
			}
			mRecyclerView.setAdapter(stickerAdapter);
		}
		container.addView(v);
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// instantiateItem returns the page view itself, so the match is by identity.
		return view == o;
	}
}
