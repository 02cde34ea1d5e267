/*
 * Shows local photos for a post in a RecyclerView, with a camera entry as the first cell and one
 * selectable cell per image after it. getItemViewType gives position 0 the camera type and every
 * other position the photo type, and onCreateViewHolder picks the layout by that type. Photo
 * positions read images at position - 1. Tapping the camera cell calls the CameraClickListener,
 * tapping a photo opens it full screen, and tapping a photo's check box asks the
 * ImageSelectCallback to select or deselect it. Both listeners are optional and are set after
 * construction.
 */
package com.calnelin.miyuan.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.PhotoViewActivity;
import com.calnelin.miyuan.event.ImageSelectCallback;
import com.calnelin.miyuan.im.model.ImageBean;
import com.calnelin.miyuan.network.ImageOptions;

import java.util.List;

public class PublishPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ImageBean> images;
    private CameraClickListener cameraListener;
    private ImageSelectCallback selectListener;

    /**
     * The ordinals serve as view types, so ITEM_TYPE_PHOTO is 0 and ITEM_TYPE_CAMERA is 1.
     * Reordering the constants changes those values.
     */
    private enum ItemType {
        ITEM_TYPE_PHOTO,
        ITEM_TYPE_CAMERA
    }

    public PublishPhotoAdapter(List<ImageBean> images) {
        this.images = images;
    }

    // The first item is the camera entry, so photos are shifted by one
    @Override
    public int getItemCount() {
        // A null list gives no cells at all, not even the camera; an empty list gives just the
        // camera cell.
        return images == null ? 0 : images.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The camera holder needs no binding.
        if (holder instanceof PhotoViewHolder) {
            final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            final ImageBean image = images.get(position - 1);
            ImageLoader.getInstance().displayImage("file://" + image.getPath(), photoHolder.imageView, ImageOptions.defaultPhotoOptions);
            photoHolder.selectedFrame.setBackgroundResource(image.isSeleted() ? R.color.image_selected_color : android.R.color.transparent);
            photoHolder.checkBox.setChecked(image.isSeleted());
            // The callback decides whether the selection changes. The check box has already
            // toggled itself by the time this runs, so afterward it is set back from the image's
            // own selected state, along with the frame color.
            photoHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectListener != null) {
                        if (image.isSeleted()) {
                            selectListener.canDeselect(image);
                        } else {
                            selectListener.canSelect(image);
                        }

                        photoHolder.checkBox.setChecked(image.isSeleted());
                        photoHolder.selectedFrame.setBackgroundResource(image.isSeleted() ? R.color.image_selected_color : android.R.color.transparent);
                    }
                }
            });
        }
    }

    public void setCameraListener(CameraClickListener listener) {
        cameraListener = listener;
    }

    public void setSelectListener(ImageSelectCallback listener) {
        selectListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ItemType.ITEM_TYPE_CAMERA.ordinal();
        } else {
            return ItemType.ITEM_TYPE_PHOTO.ordinal();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ItemType.ITEM_TYPE_CAMERA.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publish_camera, parent, false);
            return new CameraViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_choser, parent, false);
            return new PhotoViewHolder(view);
        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        CheckBox checkBox;
        View selectedFrame;

        public PhotoViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.img_queue);
            checkBox = (CheckBox) view.findViewById(R.id.select_photo);
            selectedFrame = view.findViewById(R.id.v_selected_frame);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            ImageBean bean = images.get(position - 1);
            Intent intent = new Intent(v.getContext(), PhotoViewActivity.class);
            intent.putExtra("image_url", "file://" + bean.getPath());
            v.getContext().startActivity(intent);
        }
    }

    public class CameraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CameraViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (cameraListener != null) {
                cameraListener.onCameraClick();
            }
        }
    }

    public interface CameraClickListener {
        public void onCameraClick();
    }

}
