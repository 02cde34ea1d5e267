/*
 * Shows an array of drawable resource ids as images, one per item, with no click handling. The
 * item count is the array length, or zero when the array is null, and each bind sets the image
 * from the id at that position.
 */
package com.calnelin.miyuan.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calnelin.miyuan.R;

public class WelcomePhotoAdapter extends RecyclerView.Adapter {
    private Integer[] images;

    public WelcomePhotoAdapter(Integer[] images) {
        this.images = images;
    }

    @Override
    public int getItemCount() {
        return images == null ? 0 : images.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return createHolder(parent, type);
    }

    public PhotoViewHolder createHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_welcome_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((PhotoViewHolder) viewHolder, position);
    }

    public void bindHolder(PhotoViewHolder holder, int position) {
        // The Integer element is unboxed to int and used as a drawable resource id.
        int image = images[position];
        holder.photo.setImageResource(image);
    }

    /**
     * Static because it uses no adapter state, unlike the inner holders of the other adapters,
     * which read their adapter's list on click.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.welcome_photo);
        }
    }
}
