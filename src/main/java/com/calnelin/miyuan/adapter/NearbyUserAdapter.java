/*
 * Shows nearby users in a RecyclerView, with each row giving the avatar, sex, age, a member tag,
 * nickname, online state and zodiac sign. bindHolder reads everything from the User at the row's
 * position. Tapping the row's root layout opens ProfileActivity for that user's uid. Strings and
 * drawables are loaded through AppConfig's application context rather than the row's own context.
 */
package com.calnelin.miyuan.adapter;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.ProfileActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.AstroSignUtil;
import com.calnelin.miyuan.preference.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * <b>描述: 附近用户的适配器 <p/>
 */
public class NearbyUserAdapter extends RecyclerView.Adapter {

    private List<User> users;

    public NearbyUserAdapter(List<User> users) {
        this.users = users;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return users == null ? 0 : users.size();
    }

    public NearbyUserHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover_nearby, parent, false);
        return new NearbyUserHolder(view);
    }

    public void bindHolder(NearbyUserHolder holder, int position) {
        // Every row view except the root layout is set on each bind, both branches included, so
        // recycled rows carry nothing over. sex 0 maps to female and any other value to male.
        User user = users.get(position);
        String headPortraitUrl = ImageUrls.getOssImageUrl(user.avatarUrl);
        holder.headPortrait.setImageURI(Uri.parse(headPortraitUrl));

        // 性别
        holder.gender.setText(user.sex == 0 ? AppConfig.getContext().getResources().getString(R.string.female)
                : AppConfig.getContext().getResources().getString(R.string.male));

        // 年龄
        String age = String.format(AppConfig.getContext().getResources().getString(R.string.age_format), DateUtil.getAge(new Date(user.birthday)));
        // age_format is used as a format string filled with the age that DateUtil computes from
        // birthday in milliseconds.
        holder.age.setText(age);

        // 如果是vip就显示vip标示
        if (user.isMember) {
            holder.vipTag.setVisibility(View.VISIBLE);
        } else {
            holder.vipTag.setVisibility(View.GONE);
        }

        holder.nickname.setText(user.nickname);

        // drawableId starts as the offline dot and changes only for online users, so the text and
        // the dot always agree.
        int drawableId = R.drawable.shape_offline_point;
        if (user.isOnline) {
            holder.online.setText("在线");
            drawableId = R.drawable.shape_online_point;
        } else {
            holder.online.setText("离线");
        }
        // On API 22 and above, the getDrawable overload that takes a Theme is called with null;
        // older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            holder.online.setCompoundDrawablesWithIntrinsicBounds(AppConfig.getContext().getResources().getDrawable(drawableId, null), null, null, null);
        } else {
            holder.online.setCompoundDrawablesWithIntrinsicBounds(AppConfig.getContext().getResources().getDrawable(drawableId), null, null, null);
        }

        // 星座
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(user.birthday));
        // Calendar.MONTH is zero-based: a birthday on 31 December gives 11 + 1 = 12 and day 31.
        String astro = AstroSignUtil.getZodiac(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
        holder.astro.setText(astro);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((NearbyUserHolder) holder, position);
    }

    public class NearbyUserHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView headPortrait;
        FrameLayout rootLayout;
        TextView age;
        TextView nickname;
        TextView vipTag;
        TextView gender;
        TextView astro;
        TextView online;

        public NearbyUserHolder(View view) {
            super(view);

            headPortrait = (SimpleDraweeView) view.findViewById(R.id.head_portrait);
            age = (TextView) view.findViewById(R.id.age);
            nickname = (TextView) view.findViewById(R.id.nickname);
            vipTag = (TextView) view.findViewById(R.id.vip_tag);
            gender = (TextView) view.findViewById(R.id.gender);
            astro = (TextView) view.findViewById(R.id.astro);
            online = (TextView) view.findViewById(R.id.online);
            rootLayout = (FrameLayout) view.findViewById(R.id.root_lay);

            // Clicks are taken from the root layout rather than itemView, which is why onClick
            // switches on root_lay.
            rootLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Any exception from the lookup or from starting the activity is printed and caught,
            // so the tap fails quietly.
            try {
                int position = getAdapterPosition();
                // A negative position is NO_POSITION, meaning the holder no longer maps to an
                // item.
                if (position >= 0) {
                    User user = users.get(position);
                    Intent intent = new Intent();
                    switch (view.getId()) {
                        case R.id.root_lay:
                            intent.setClass(itemView.getContext(), ProfileActivity.class);
                            intent.putExtra("user_id", user.uid);
                            itemView.getContext().startActivity(intent);
                            break;

                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
