/*
 * Shows a grid of emoji icons from drawable resource ids, with every cell a square one-seventh of
 * the screen width. A click passes the tapped Emoji to the listener set through
 * setOnEmojiClickListener. Until a listener is set, clicks do nothing.
 */
package com.calnelin.miyuan.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.model.Emoji;
import com.calnelin.miyuan.preference.DisplayUtil;

import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiHolder> {

    /**
     * Receives the Emoji at the clicked cell.
     */
    public interface OnEmojiClickListener{
        void onEmojiSelected(Emoji emoji);
    }

    public EmojiAdapter(List<Emoji> emojis) {
        this.emojis = emojis;
    }

    @Override
    public int getItemCount() {
        return emojis == null ? 0 : emojis.size();
    }

    @Override
    public EmojiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_emoji, parent, false);
        return new EmojiHolder(view);
    }

    @Override
    public void onBindViewHolder(EmojiHolder holder, int position) {
        Emoji emoji = emojis.get(position);
        // reId is a drawable resource id, loaded directly into the ImageView.
        holder.emojiImage.setImageResource(emoji.reId);
        // seven square cells per row
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams)holder.rootLayout.getLayoutParams();
        // Example: 1080px / 7 = 154px by integer division, so seven cells fit across with a few
        // pixels left over; the height then copies the width.
        layoutParams.width = DisplayUtil.getScreenWidth(holder.itemView.getContext()) / 7;
        layoutParams.height = layoutParams.width;
        holder.rootLayout.setLayoutParams(layoutParams);
    }

    /**
     * Replaces any earlier listener; passing null turns clicks off, because onClick checks for
     * null first.
     */
    public void setOnEmojiClickListener(OnEmojiClickListener listener){
        this.listener = listener;
    }

    public class EmojiHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView emojiImage;
        RelativeLayout rootLayout;

        public EmojiHolder(View view) {
            super(view);
            emojiImage = (ImageView) view.findViewById(R.id.emoji_img);
            rootLayout = (RelativeLayout) view.findViewById(R.id.root_lay);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(listener != null){
                // The position is read at click time, so it matches the list after inserts or
                // removals that happened since the bind.
                int pos = getAdapterPosition();
                Emoji emoji = emojis.get(pos);
                listener.onEmojiSelected(emoji);
            }
        }
    }

    /**
     * Held by reference and read by both bind and click.
     */
    private List<Emoji> emojis;
    private OnEmojiClickListener listener;
}
