package com.calnelin.miyuan.fragment;

/**
 * 全部贴纸包：the featured list's screen, asking for every pack.
 */
public class StickerListAllFragment extends StickerListFeaturedFragment {
    @Override
    protected int getPackType() {
        return 0;
    }
}
