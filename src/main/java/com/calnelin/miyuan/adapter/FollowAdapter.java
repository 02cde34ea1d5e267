/*
 * Shows followed users as rows with: the avatar; the nickname; the star sign and age, both taken
 * from the birthday; the signature; the last login as a relative time in Chinese; and a gender tag
 * styled by sex. Tapping a row opens that user's profile with the uid.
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
import com.calnelin.miyuan.activity.ProfileActivity;
import com.calnelin.miyuan.model.Follow;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.AstroSignUtil;
import com.calnelin.miyuan.preference.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class FollowAdapter extends RecyclerView.Adapter<FollowAdapter.FollowHolder> {

    public FollowAdapter(List<Follow> follows) {
        this.follows = follows;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so bind is never reached with a null list.
        return follows == null ? 0: follows.size();
    }

    @Override
    public FollowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_follow, parent, false);
        return new FollowHolder(view);
    }

    @Override
    public void onBindViewHolder(FollowHolder holder, int position) {
        Follow follow = follows.get(position);

        String url = ImageUrls.getOssImageUrl(follow.avatarUrl);
        holder.avatar.setImageURI(Uri.parse(url));

        holder.nickname.setText(follow.nickname);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(follow.birthday));
        // Calendar.MONTH is zero-based, so +1 gives 1 to 12; a birthday of March 21 passes (3,
        // 21).
        String astro = AstroSignUtil.getZodiac(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        holder.astro.setText(astro);
        holder.signature.setText(follow.signature);
        // lastLoginTime is a millisecond timestamp; PrettyTime phrases it relative to the current
        // time, such as hours or days ago, in Chinese.
        holder.lastTime.setText(new PrettyTime(Locale.CHINESE).format(new Date(follow.lastLoginTime)));
        // The age is written as the text of the gender tag, which is then styled below.
        holder.genderTag.setText(String.valueOf(DateUtil.getAge(new Date(follow.birthday))));
        // Only sex 0 gets the female styling; any other value gets the male styling.
        if(follow.sex == 0){
            holder.genderTag.setBackgroundResource(R.drawable.gender_woman_tag_bg);
            holder.genderTag.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.getContext().getResources().getDrawable(R.mipmap.ic_user_famale), null, null, null);
        }else{
            holder.genderTag.setBackgroundResource(R.drawable.gender_man_tag_bg);
            holder.genderTag.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.getContext().getResources().getDrawable(R.mipmap.ic_user_male), null, null, null);
        }

    }

    public class FollowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView avatar;
        TextView nickname;
        TextView lastTime;
        TextView genderTag;
        TextView astro;
        TextView signature;

        public FollowHolder(View view) {
            super(view);
            avatar = (SimpleDraweeView) view.findViewById(R.id.head_portrait);
            nickname = (TextView) view.findViewById(R.id.nickname);
            lastTime = (TextView) view.findViewById(R.id.lastTime);
            genderTag = (TextView) view.findViewById(R.id.gender_tag);
            astro = (TextView) view.findViewById(R.id.astro);
            signature = (TextView) view.findViewById(R.id.signature);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            // Ignores clicks from a holder that has been removed or is waiting for layout.
            if (pos == RecyclerView.NO_POSITION) return;
            Follow follow = follows.get(pos);
            Intent intent = new Intent();
            // The listener is set on the item view itself, so this check holds for every click the
            // handler receives.
            if (view.getId() == itemView.getId()) {
                intent.setClass(view.getContext(), ProfileActivity.class);
                intent.putExtra("user_id",follow.uid );
                view.getContext().startActivity(intent);
            }
        }
    }

    /**
     * Held by reference and read by bind and by click at the current adapter position.
     */
    private List<Follow> follows;
}
