/*
 * Shows a list of stickers in a RecyclerView as preview images, each cell a quarter of the screen
 * width tall, and passes taps to a registered listener. onCreateViewHolder and onBindViewHolder
 * hand off to createHolder and bindHolder. Each holder handles its own row's clicks and reads the
 * adapter's sticker list and listener at tap time. A tap within 200 ms of the last accepted one is
 * dropped, using a static timestamp that every instance of this class shares.
 */
package com.calnelin.miyuan.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.model.Sticker;
import com.calnelin.miyuan.preference.DisplayUtil;

import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter {
    private List<Sticker> stickers;
    private OnStickerClickListener listener;
    /**
     * Static, so one debounce window covers every StickerAdapter instance; it holds the time of
     * the last click that was not treated as fast.
     */
    private static long lastClickTime;

    public StickerAdapter(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    /**
     * 判断是否快速点击
     *
     * @return true: 是快速点击，false: 不是
     */
    public static boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        long gap = currentTime - lastClickTime;
        boolean isFastClick = false;
        //小于200毫秒则认为是快速点击
        if (0 < gap && gap < 200) {
            isFastClick = true;
        } else {
            lastClickTime = currentTime;
        }
        return isFastClick;
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of failing.
        return stickers == null ? 0 : stickers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createHolder(viewGroup, type);
    }

    public StickerViewHolder createHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker, parent, false);
        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((StickerViewHolder) viewHolder, position);
    }

    public void setOnStickerClickListener(OnStickerClickListener listener) {
        this.listener = listener;
    }

    public void bindHolder(StickerViewHolder holder, int position) {
        Sticker sticker = stickers.get(position);
        Uri imageUri = Uri.parse("http://static.example/" + sticker.previewUri);
        holder.image.setImageURI(imageUri);
        ViewGroup.LayoutParams layoutParams = holder.root.getLayoutParams();
        int screenWidth = DisplayUtil.getScreenWidth(holder.itemView.getContext());
        // For a 1080 px wide screen the cell is 270 px tall. It is set on every bind, so recycled
        // cells get the same height.
        layoutParams.height = screenWidth / 4;
        holder.root.setLayoutParams(layoutParams);
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        SimpleDraweeView image;
        RelativeLayout root;

        public StickerViewHolder(View itemView) {
            super(itemView);
            root = (RelativeLayout) itemView.findViewById(R.id.sticker_root);
            image = (SimpleDraweeView) itemView.findViewById(R.id.sticker_img);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            Sticker sticker = stickers.get(position);
            // The listener check comes first and short-circuits, so with no listener isFastClick
            // is never called and the shared timestamp is left unchanged.
            if (listener != null && !isFastClick()) {
                listener.onStickerClick(sticker);
            }
        }
    }

    public interface OnStickerClickListener {
        void onStickerClick(Sticker sticker);
    }
}
