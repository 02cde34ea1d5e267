/*
 * Shows a user's profile pictures as square grid cells sized to fit four across, optionally ending
 * with an "add" cell. getCount decides how many cells there are. getView treats the last cell as
 * the add cell when the add button is on and there are fewer than 8 pictures. Every other cell is
 * drawn from the picture list through a resized image address.
 */
package com.calnelin.miyuan.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.Picture;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.DisplayUtil;

import java.util.List;

public class ProfilePictureAdapter extends ArrayAdapter<Picture> {

    private List<Picture> pictures;
    private boolean showAddButton;

    public ProfilePictureAdapter(Context context, List<Picture> pictures, boolean showAddButton) {
        super(context, 0, pictures);
        this.pictures = pictures;
        this.showAddButton = showAddButton;
    }

    // With fewer than 8 pictures an extra "add" cell is appended when enabled
    @Override
    public int getCount() {
        // Traced cases: a null list with the add button gives 1. Three pictures give 4 with the
        // button and 3 without. Ten pictures give 10 with the button and 8 without.
        int count = 0;
        if (this.pictures == null) {
            count = showAddButton ? 1 : 0;
        } else if (pictures.size() < 8) {
            count = showAddButton ? (pictures.size() + 1) : pictures.size();
        } else if (pictures.size() >= 8) {
            if (showAddButton) {
                count = pictures.size();
            } else {
                count = 8;
            }
        }
        return count;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PictureViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_profile_pricture, null);
            viewHolder = new PictureViewHolder();
            viewHolder.imageView = (SimpleDraweeView) convertView.findViewById(R.id.image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PictureViewHolder) convertView.getTag();
        }

        // Takes the screen width minus 19dp and splits it in four with integer division. For
        // example, a 1080 px screen at 3x density gives (1080 - 57) / 4 = 255 px per side.
        int pictureWidth = (DisplayUtil.getScreenWidth(AppConfig.getContext()) - DisplayUtil.dipToPx(AppConfig.getContext(), 19)) / 4;
        ViewGroup.LayoutParams viewLayoutParams = viewHolder.imageView.getLayoutParams();
        viewLayoutParams.width = pictureWidth;
        viewLayoutParams.height = pictureWidth;
        viewHolder.imageView.setLayoutParams(viewLayoutParams);

        GenericDraweeHierarchy draweeHierarchy = viewHolder.imageView.getHierarchy();


        // Must match getCount: the add cell exists only under the same condition, and it is always
        // at the last position.
        if (showAddButton && (pictures == null || pictures.size() < 8) && (position == (getCount() - 1))) {
            draweeHierarchy.setPlaceholderImage(R.mipmap.ic_add_img);
            viewHolder.imageView.setImageURI(Uri.parse("res://" + AppConfig.getPackageName() + "/" + R.mipmap.ic_add_img));
        } else {
            Picture picture = pictures.get(position);
            draweeHierarchy.setPlaceholderImage(R.drawable.default_photo_bg);
            // The image is requested at the cell's pixel size in both dimensions.
            viewHolder.imageView.setImageURI(Uri.parse(ImageUrls.getOssResizedUrl(picture.path, pictureWidth, pictureWidth)));
        }
        return convertView;
    }

    private class PictureViewHolder {
        SimpleDraweeView imageView;
    }

}
