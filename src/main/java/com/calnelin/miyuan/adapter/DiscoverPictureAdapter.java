/*
 * Binds a list of Picture entries into two-column cards. Each photo is sized to half the screen
 * width minus the gap, and its height keeps the picture's aspect ratio. A resized image is then
 * requested at exactly that pixel size. Tapping the user block opens the profile for the picture's
 * uid. Tapping the photo builds a webp URL for every picture in the list and opens a pager at the
 * tapped index. The constructor stores the caller's list itself, so the caller must notify the
 * adapter after changing it.
 */
package com.calnelin.miyuan.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.PhotoViewPagerActivity;
import com.calnelin.miyuan.activity.ProfileActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.Picture;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.DateUtil;
import com.calnelin.miyuan.preference.DisplayUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiscoverPictureAdapter extends RecyclerView.Adapter<DiscoverPictureAdapter.PictureHolder> {

    /**
     * Stores the list reference as given, without copying it; a null list yields an empty adapter.
     */
    public DiscoverPictureAdapter(List<Picture> pictures) {
        this.pictures = pictures;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so RecyclerView never calls onBindViewHolder with a
        // null list.
        return pictures == null ? 0 : pictures.size();
    }

    @Override
    public PictureHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_discover_pictures, parent, false);
        return new PictureHolder(view);
    }

    @Override
    public void onBindViewHolder(PictureHolder holder, int position) {
        Picture picture = pictures.get(position);
        // two columns with an 8dp gap; height keeps the picture's aspect ratio
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)holder.photo.getLayoutParams();
        // Example: a 1080px screen with 8dp at density 3 (24px) gives (1080 - 24) / 2 = 528px; the
        // integer division drops any odd pixel.
        layoutParams.width = (DisplayUtil.getScreenWidth(AppConfig.getContext()) - DisplayUtil.dpToPx(AppConfig.getContext(), 8)) / 2;
        // Computed in double and then truncated: a 800x1200 picture at width 528 gives 528 / 800.0
        // * 1200 = 792px.
        layoutParams.height = (int) (layoutParams.width / (double)picture.width * picture.height);
        holder.photo.setLayoutParams(layoutParams);
        // Requests the image at the laid-out pixel size, so the server returns a version resized
        // to fit the cell.
        holder.photo.setImageURI(Uri.parse(ImageUrls.getOssResizedUrl(picture.path, layoutParams.width, layoutParams.height)));
        holder.headPortrait.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(picture.avatarUrl)));
        holder.nickname.setText(picture.nickname);
        // createTime is a millisecond timestamp, shown down to the minute.
        holder.createTime.setText(DateUtil.formatDate(new Date(picture.createTime), DateUtil.dateMinuteFormat));
        // An empty or null city clears the hometown text a reused row may still show.
        holder.hometown.setText(TextUtils.isEmpty(picture.city) ? "" : String.format(holder.itemView.getResources().getString(R.string.from_city), picture.city));
    }

    public class PictureHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView photo;
        SimpleDraweeView headPortrait;
        TextView nickname;
        TextView createTime;
        TextView hometown;
        LinearLayout userInfoLayout;

        public PictureHolder(View view) {
            super(view);
            photo = (SimpleDraweeView) view.findViewById(R.id.photo);
            headPortrait = (SimpleDraweeView) view.findViewById(R.id.head_portrait);
            nickname = (TextView) view.findViewById(R.id.nickname);
            createTime = (TextView) view.findViewById(R.id.create_time);
            hometown = (TextView) view.findViewById(R.id.hometown_from);
            userInfoLayout = (LinearLayout) view.findViewById(R.id.user_info_lay);
            photo.setOnClickListener(this);
            userInfoLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try{
                // The position is read at click time rather than captured at bind time, so it
                // follows moves in the list; a removed or pending holder reports -1 and is
                // skipped.
                int pos = getAdapterPosition();
                if(pos >= 0){
                    Picture picture = pictures.get(pos);
                    Intent intent = new Intent();
                    switch (view.getId()){
                        case R.id.user_info_lay:
                            intent.setClass(view.getContext(), ProfileActivity.class);
                            intent.putExtra("user_id", picture.uid);
                            view.getContext().startActivity(intent);
                            break;

                        case R.id.photo:
                            // URLs are built for every picture in list order, so index pos in this
                            // list is the tapped picture and the pager can swipe through all the
                            // others.
                            ArrayList<String> urls = new ArrayList<>();
                            if(pictures != null && pictures.size() > 0){
                                for (Picture p : pictures){
                                    urls.add(ImageUrls.getOssWebpUrl(p.path));
                                }
                                intent.setClass(view.getContext(), PhotoViewPagerActivity.class);
                                intent.putExtra("position", pos);
                                intent.putStringArrayListExtra("picture_urls", urls);
                                view.getContext().startActivity(intent);
                            }
                            break;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Read both by bind and by the holders' click handlers, which index it by the current adapter
     * position.
     */
    private List<Picture> pictures;
}
