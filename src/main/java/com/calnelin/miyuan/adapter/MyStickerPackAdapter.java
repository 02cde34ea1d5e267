/*
 * Lists the user's sticker packs in a RecyclerView with icon, name, artist, a member or free
 * label, and a remove button. Each holder is its own click listener. Tapping the row opens the
 * pack's detail screen. Tapping remove deletes the pack through StickerPackDao, drops it from the
 * shared list, animates the removal and notifies StickerPacksNotifier with the pack id. The list
 * passed in is held by reference and changed in place on removal.
 */
package com.calnelin.miyuan.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.StickerPackDetailActivity;
import com.calnelin.miyuan.dao.sticker.StickerPackDao;
import com.calnelin.miyuan.event.StickerPacksNotifier;
import com.calnelin.miyuan.model.StickerPacks;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class MyStickerPackAdapter extends RecyclerView.Adapter {

    /**
     * Changed in place when a pack is removed, so the caller's list shrinks too.
     */
    private List<StickerPacks> packs;

    public MyStickerPackAdapter(List<StickerPacks> packs) {
        this.packs = packs;
    }

    @Override
    public int getItemCount() {
        return packs == null ? 0 : packs.size();
    }

    public StickerPackViewHolder createStickerViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_sticker_packs, parent, false);
        return new StickerPackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStickerView((StickerPackViewHolder) holder, position);
    }

    public void bindStickerView(StickerPackViewHolder holder, int position) {
        StickerPacks pack = packs.get(position);
        // The thumbnail is a path joined onto this fixed base to build the icon's image address.
        String baseUrl = "http://www.oss.example/";
        holder.iconView.setImageURI(Uri.parse(baseUrl + pack.thumbnail));
        holder.titleView.setText(pack.name);
        holder.artistView.setText(pack.artist);

        // isMember picks the member label; otherwise the pack is labeled free.
        if (pack.isMember) {
            holder.priceView.setText(R.string.member);
        } else {
            holder.priceView.setText(R.string.free);
        }

        // Default packs cannot be removed, so their button is hidden. The else branch is needed to
        // show the button again on a recycled holder.
        if (pack.isDefault) {
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.removeButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStickerViewHolder(parent, viewType);
    }

    public class StickerPackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView iconView;
        TextView titleView;
        TextView artistView;
        TextView priceView;
        FancyButton removeButton;


        public StickerPackViewHolder(View view) {
            super(view);
            iconView = (SimpleDraweeView) view.findViewById(R.id.sticker_icon);
            titleView = (TextView) view.findViewById(R.id.sticker_title);
            removeButton = (FancyButton) view.findViewById(R.id.remove);
            artistView = (TextView) view.findViewById(R.id.sticker_artist);
            priceView = (TextView) view.findViewById(R.id.sticker_price);
            // The same holder handles both the row and the remove button, and onClick tells them
            // apart by view id.
            view.setOnClickListener(this);
            removeButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the holder no longer maps to an item, such as during a removal
            // animation, so the click is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            final StickerPacks pack = packs.get(position);
            if (v.getId() == this.itemView.getId()) {
                Intent intent = new Intent(v.getContext(), StickerPackDetailActivity.class);
                // The pack object itself goes into the intent under "sticker_packs".
                intent.putExtra("sticker_packs", pack);
                v.getContext().startActivity(intent);
            } else if (v.getId() == R.id.remove) {
                // When deletePack returns -1, a toast is shown and the list is left as it is. On
                // any other value, the row is removed from the list before notifyItemRemoved, so
                // the item count and the animation agree.
                if (StickerPackDao.deletePack(pack.id) == -1) {
                    ToastUtil.showToast(R.string.remove_failure);
                } else {
                    packs.remove(position);
                    MyStickerPackAdapter.this.notifyItemRemoved(position);
                    StickerPacksNotifier.getInstance().notifyPackSelected(pack.id);
                }
            }
        }
    }

}
