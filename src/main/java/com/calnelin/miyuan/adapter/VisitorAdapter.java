/*
 * Lists the users who visited, each row showing avatar, nickname, city, signature, a relative
 * visit time and an age tag styled by sex; tapping a row opens that visitor's profile. As in the
 * other adapters, onCreateViewHolder and onBindViewHolder hand off to createHolder and bindHolder,
 * and each holder handles its own clicks against the adapter's list. A null list gives zero rows.
 */
package com.calnelin.miyuan.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.ProfileActivity;
import com.calnelin.miyuan.model.Visitors;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class VisitorAdapter extends RecyclerView.Adapter {
    private List<Visitors> visitors;

    public VisitorAdapter(List<Visitors> visitors) {
        this.visitors = visitors;
    }

    @Override
    public int getItemCount() {
        return visitors == null ? 0 : visitors.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createHolder(viewGroup, type);
    }

    public VisitorViewHolder createHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_visitors, parent, false);
        return new VisitorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((VisitorViewHolder) viewHolder, position);
    }

    public void bindHolder(VisitorViewHolder holder, int position) {
        Visitors visitor = visitors.get(position);
        // The stored avatarUrl is turned into a full image URL by ImageUrls.getOssImageUrl before
        // Fresco loads it.
        Uri imageUri = Uri.parse(ImageUrls.getOssImageUrl(visitor.avatarUrl));
        holder.avatar.setImageURI(imageUri);
        holder.nickname.setText(visitor.nickname);
        holder.city.setText(visitor.city);
        holder.signature.setText(visitor.signature);

        Resources resources = holder.itemView.getResources();
        String format = resources.getString(R.string.visitors_time);
        // Date reads visitorsTime as milliseconds since the epoch. PrettyTime with the Chinese
        // locale renders it relative to now, and the result fills the visitors_time format string.
        // A new PrettyTime is built on every bind.
        PrettyTime prettyTime = new PrettyTime(Locale.CHINESE);
        holder.visitTime.setText(String.format(format,
                prettyTime.format(new Date(visitor.visitorsTime))));

        // The tag's text is the age from DateUtil.getAge, computed from the birthday in
        // milliseconds; the sex shows only through the tag's background and icon below.
        holder.genderTag.setText(String.valueOf(DateUtil
                .getAge(new Date(visitor.birthday))));

        // Only sex 0 gets the woman styling, and any other value gets the man styling. Both
        // branches set the background and the icon, so a recycled row never keeps the previous
        // visitor's styling.
        if (visitor.sex == 0) {
            holder.genderTag.setBackgroundResource(R.drawable.gender_woman_tag_bg);
            Drawable drawable = holder.itemView.getContext().getResources().getDrawable(R.mipmap.ic_user_famale);
            holder.genderTag.setCompoundDrawablesWithIntrinsicBounds(drawable,
                    null, null, null);
        } else {
            holder.genderTag.setBackgroundResource(R.drawable.gender_man_tag_bg);
            Drawable drawable = holder.itemView.getContext().getResources().getDrawable(R.mipmap.ic_user_male);
            holder.genderTag.setCompoundDrawablesWithIntrinsicBounds(drawable,
                    null, null, null);
        }
    }

    public class VisitorViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        SimpleDraweeView avatar;
        TextView nickname;
        TextView genderTag;
        TextView city;
        TextView signature;
        TextView visitTime;

        public VisitorViewHolder(View itemView) {
            super(itemView);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.head_portrait);
            nickname = (TextView) itemView.findViewById(R.id.nickname);
            visitTime = (TextView) itemView.findViewById(R.id.vistors_time);
            genderTag = (TextView) itemView.findViewById(R.id.gender_tag);
            city = (TextView) itemView.findViewById(R.id.residengce);
            signature = (TextView) itemView.findViewById(R.id.signature);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is gone or its layout is pending, so the tap is ignored
            // instead of indexing with -1.
            if (position == RecyclerView.NO_POSITION) return;
            Visitors visitor = visitors.get(position);
            Intent intent = new Intent();
            intent.setClass(view.getContext(), ProfileActivity.class);
            // The profile screen gets the visitor's uid under the key "user_id".
            intent.putExtra("user_id", visitor.uid);
            view.getContext().startActivity(intent);
        }
    }

}
