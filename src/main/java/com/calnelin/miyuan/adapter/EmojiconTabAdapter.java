/*
 * Supplies the tab strip of a RecyclerTabLayout that is tied to a ViewPager, whose adapter must be
 * an EmojiconPagerAdapter. The tab count equals that pager's page count. The first tab shows a
 * bundled icon, and every other tab shows the thumbnail of the sticker pack at the same index.
 * Tapping a tab switches the pager to that page.
 */
package com.calnelin.miyuan.adapter;

import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nshmura.recyclertablayout.RecyclerTabLayout;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.StickerPacks;

public class EmojiconTabAdapter extends RecyclerTabLayout.Adapter<EmojiconTabAdapter.TabHolder> {
    public EmojiconTabAdapter(ViewPager viewPager) {
        super(viewPager);
    }

    @Override
    public int getItemCount() {
        // The cast throws if the pager holds any other adapter type, so that adapter must be set
        // before the tabs are laid out.
        return ((EmojiconPagerAdapter)getViewPager().getAdapter()).getCount();
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_emojicon_tab, parent, false);
        return new TabHolder(view);
    }

    @Override
    public void onBindViewHolder(TabHolder holder, int position) {
        if(position == 0){
            // first tab shows a bundled resource icon
            holder.tabImage.setImageURI(Uri.parse("res://" + AppConfig.getPackageName() + "/" + R.mipmap.ic_emoji_tab));
        }else{
            EmojiconPagerAdapter adapter = (EmojiconPagerAdapter)getViewPager().getAdapter();
            // Uses the tab position as the pack index; index 0 of the pack list is never read
            // here, because position 0 takes the other branch.
            StickerPacks stickerPacks = adapter.getStickerPacks().get(position);
            // The pack's thumbnail path is appended to a fixed image host.
            holder.tabImage.setImageURI(Uri.parse("http://img.example/" + stickerPacks.thumbnail));
        }

    }

    public class TabHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView tabImage;

        public TabHolder(View view) {
            super(view);
            tabImage = (SimpleDraweeView) view.findViewById(R.id.img_tab);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The tab's adapter position is also the page index, since the tab count is read from
            // the same pager.
            getViewPager().setCurrentItem(getAdapterPosition());
        }
    }
}
