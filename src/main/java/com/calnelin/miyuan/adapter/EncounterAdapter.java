/*
 * Fills user cards with: the avatar; the age on a tag styled by sex; membership marks; an optional
 * signature; the city; the online state; the star sign from the birthday; and up to four
 * personality tags in random, distinct colours. Rows are recycled, so every optional part is set
 * both ways or reset on each bind. Without that, one user's state would show on another's row.
 * Tapping the card body opens that user's profile.
 */
package com.calnelin.miyuan.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.ProfileActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.AstroSignUtil;
import com.calnelin.miyuan.preference.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import pl.charmas.android.tagview.TagView;

public class EncounterAdapter extends RecyclerView.Adapter<EncounterAdapter.EncounterHolder> {

    public EncounterAdapter(List<User> users) {
        this.users = users;
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public EncounterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_encounters, parent, false);
        return new EncounterHolder(view);
    }

    @Override
    public void onBindViewHolder(EncounterHolder holder, int position) {
        User user = users.get(position);

        String url = ImageUrls.getOssImageUrl(user.avatarUrl);
        holder.avatar.setImageURI(Uri.parse(url));
        // birthday is a millisecond timestamp; the age is written as the text of the gender tag.
        holder.genderTag.setText(String.valueOf(DateUtil.getAge(new Date(user.birthday))));
        // Only sex 0 gets the female styling; every other value, including unexpected ones, gets
        // the male styling.
        if (user.sex == 0) {
            holder.genderTag.setBackgroundResource(R.drawable.gender_woman_tag_bg);
            holder.genderTag.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.getContext().getResources().getDrawable(R.mipmap.ic_user_famale), null, null, null);
        } else {
            holder.genderTag.setBackgroundResource(R.drawable.gender_man_tag_bg);
            holder.genderTag.setCompoundDrawablesWithIntrinsicBounds(holder.itemView.getContext().getResources().getDrawable(R.mipmap.ic_user_male), null, null, null);
        }

        // Visibility is set on both branches so a recycled row never keeps the previous user's VIP
        // mark.
        if (user.isMember)
            holder.vipTag.setVisibility(View.VISIBLE);
        else
            holder.vipTag.setVisibility(View.GONE);

        // Hidden first and shown again only for a non-empty signature, so an empty one never
        // leaves the old text on screen.
        holder.signature.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(user.signature)) {
            holder.signature.setVisibility(View.VISIBLE);
            holder.signature.setText(user.signature);
        }

        holder.nickname.setText(user.nickname);
        // Members get a red nickname and everyone else black; both branches set the colour because
        // rows are reused.
        holder.nickname.setTextColor(user.isMember ? Color.parseColor("#FE0000") : Color.parseColor("#000000"));
        holder.residence.setText(user.city);
        int imageResourceId;
        if (user.isOnline) {
            holder.onlineTime.setText("在线");
            imageResourceId = R.drawable.shape_online_point;
        } else {
            holder.onlineTime.setText("离线");
            imageResourceId = R.drawable.shape_offline_point;
        }

        // From API 22 up, the getDrawable overload that takes a Theme is called with a null theme;
        // older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            holder.onlineTime.setCompoundDrawablesWithIntrinsicBounds(AppConfig.getContext().getResources().getDrawable(imageResourceId, null), null, null, null);
        } else {
            holder.onlineTime.setCompoundDrawablesWithIntrinsicBounds(AppConfig.getContext().getResources().getDrawable(imageResourceId), null, null, null);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(user.birthday));
        // Calendar.MONTH is zero-based, so +1 gives 1 to 12; a birthday of March 21 passes (3,
        // 21).
        String astro = AstroSignUtil.getZodiac(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        holder.astro.setText(astro);

        List<TagView.Tag> tagViewList = new ArrayList<>();
        // Hidden unless the user has at least one personality tag.
        holder.tagsView.setVisibility(View.GONE);
        if (user.personalityTag != null && !user.personalityTag.isEmpty()) {
            holder.tagsView.setVisibility(View.VISIBLE);
            String[] colors = AppConfig.getContext().getResources().getStringArray(R.array.tag_colors);
            int index;
            List<Integer> colorIndices = new ArrayList<>();
            // at most four tags, each with a color not used by the previous ones
            for (int i = 0; i < user.personalityTag.size() && i < 4; ++i) {
                String tag = user.personalityTag.get(i);
                // colorMax is the last index of the colour array.
                int colorMax = colors.length - 1;
                int colorMin = 0;
                Random random = new Random();
                do {
                    // nextInt(colorMax) already yields 0 to colorMax - 1, and the modulo by
                    // colorMax + 1 leaves that unchanged. So with 6 colours, index falls in 0 to 4
                    // and the last colour is never picked. The retry loop needs more pickable
                    // colours than tags shown, or it never ends.
                    index = random.nextInt(colorMax) % (colorMax - colorMin + 1) + colorMin;
                } while (colorIndices.contains(index));

                // Records the index so later tags on this card cannot repeat the colour.
                colorIndices.add(index);
                tagViewList.add(new TagView.Tag(tag, Color.parseColor(colors[index])));
            }

            // Replaces the whole tag set at once, with a space between tags.
            holder.tagsView.setTags(tagViewList, " ");
        }
    }

    public class EncounterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView avatar;
        LinearLayout bodyLayout;
        TextView genderTag;
        TextView nickname;
        TextView signature;
        TextView residence;
        TextView onlineTime;
        TextView astro;
        TextView vipTag;
        TagView tagsView;

        public EncounterHolder(View view) {
            super(view);
            avatar = (SimpleDraweeView) view.findViewById(R.id.head_portrait);
            bodyLayout = (LinearLayout) view.findViewById(R.id.body_lay);
            genderTag = (TextView) view.findViewById(R.id.gender_tag);
            nickname = (TextView) view.findViewById(R.id.nickname);
            signature = (TextView) view.findViewById(R.id.signature);
            residence = (TextView) view.findViewById(R.id.residengce);
            onlineTime = (TextView) view.findViewById(R.id.online_time);
            astro = (TextView) view.findViewById(R.id.astro);
            vipTag = (TextView) view.findViewById(R.id.vip_tag);
            tagsView = (TagView) view.findViewById(R.id.tags_view);
            bodyLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            try {
                int pos = getAdapterPosition();
                // A holder that was removed or is pending layout reports -1, and the click is
                // ignored.
                if (pos >= 0) {
                    User user = users.get(pos);
                    Intent intent = new Intent();
                    switch (view.getId()) {
                        case R.id.body_lay:
                            // Opens the profile with the tapped user's uid as the "user_id" extra.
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

    /**
     * Held by reference and shared by bind and click.
     */
    private List<User> users;
}
