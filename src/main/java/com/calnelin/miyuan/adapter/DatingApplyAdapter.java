/*
 * Lists date requests in a RecyclerView, either those the user sent or those the user received,
 * depending on the type string given at construction. bindHolder shows the nickname, avatar, the
 * date's theme and time, and a status line whose wording depends on both type and the numeric
 * datingStatus. Tapping a row opens DatingDetailedActivity and passes along the request and the
 * same type.
 */
package com.calnelin.miyuan.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.DatingDetailedActivity;
import com.calnelin.miyuan.model.DatingApply;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * 约会申请列表 适配器
 */
public class DatingApplyAdapter extends RecyclerView.Adapter {

    private List<DatingApply> datingApplies;
    /**
     * This context is used for string resources and to start the detail activity, and it is kept
     * for the adapter's lifetime.
     */
    private Context context;
    /**
     * The value "send" selects the sender-side wording; any other value selects the receiver-side
     * wording, both here and in the detail screen it is passed to.
     */
    private String type;

    public DatingApplyAdapter(List<DatingApply> datingApplies, Context context, String type) {
        this.datingApplies = datingApplies;
        this.context = context;
        this.type = type;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return datingApplies == null ? 0 : datingApplies.size();
    }

    public DatingApplyHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dating_apply, parent, false);
        return new DatingApplyHolder(view);
    }

    public void bindHolder(DatingApplyHolder holder, int position) {
        DatingApply datingApply = datingApplies.get(position);

        // 昵称
        holder.nickname.setText(datingApply.nickname);
        // 头像
        String headPortraitUrl = ImageUrls.getOssImageUrl(datingApply.avatarUrl);
        holder.headPortrait.setImageURI(Uri.parse(headPortraitUrl));

        // 约会主题
        String datingTheme = String.format(context.getResources().getString(R.string.dating_theme_format), datingApply.project);
        // dating_theme_format is used as a format string filled with the project text.
        holder.datingProject.setText(datingTheme);

        // 约会时间
        String datingTime = DateUtil.formatDate(new Date(datingApply.datingTime), DateUtil.dateMinuteFormat);
        // datingTime is read as milliseconds since the epoch and shown to the minute.
        holder.datingTime.setText(datingTime);

        // 状态
        if (type.equals("send")) {
            // Status codes 0 to 4 map to waiting, accepted, refused, timed out and ended, and the
            // first three are worded about the other party. A code outside 0 to 4 sets no text, so
            // the view keeps whatever it showed before.
            if (datingApply.datingStatus == 0) {
                holder.status.setText(R.string.wait_agree_other_side);
            } else if (datingApply.datingStatus == 1) {
                holder.status.setText(R.string.already_agree_other_side);
            } else if (datingApply.datingStatus == 2) {
                holder.status.setText(R.string.already_refused_other_side);
            } else if (datingApply.datingStatus == 3) {
                holder.status.setText(R.string.time_out_cancel);
            } else if (datingApply.datingStatus == 4) {
                holder.status.setText(R.string.already_end);
            }
        } else {
            // The receiver side uses the same codes, with waiting, accepted and refused worded
            // from the user's own side; codes 3 and 4 use the same strings as the sender side.
            if (datingApply.datingStatus == 0) {
                holder.status.setText(R.string.wait_agree_my);
            } else if (datingApply.datingStatus == 1) {
                holder.status.setText(R.string.already_agree);
            } else if (datingApply.datingStatus == 2) {
                holder.status.setText(R.string.already_refused);
            } else if (datingApply.datingStatus == 3) {
                holder.status.setText(R.string.time_out_cancel);
            } else if (datingApply.datingStatus == 4) {
                holder.status.setText(R.string.already_end);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((DatingApplyHolder) holder, position);
    }

    public class DatingApplyHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SimpleDraweeView headPortrait;
        TextView nickname;
        TextView datingProject;
        TextView status;
        TextView datingTime;

        public DatingApplyHolder(View view) {
            super(view);

            headPortrait = (SimpleDraweeView) view.findViewById(R.id.head_portrait);
            nickname = (TextView) view.findViewById(R.id.nickname);
            datingProject = (TextView) view.findViewById(R.id.dating_project);
            status = (TextView) view.findViewById(R.id.status);
            datingTime = (TextView) view.findViewById(R.id.dating_time);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A holder without an adapter position no longer maps to an item, so the click is
            // ignored.
            if (position == RecyclerView.NO_POSITION) return;
            DatingApply datingApply = datingApplies.get(position);
            // The listener is registered only on itemView, so this check holds for every click
            // this holder receives.
            if (view.getId() == itemView.getId()) { // 行点击进入约会详情
                Intent intent = new Intent(context, DatingDetailedActivity.class);
                // Putting DatingApply into the intent requires it to be Serializable or
                // Parcelable, since putExtra takes objects only through those types.
                intent.putExtra("dating_apply", datingApply);
                intent.putExtra("type", type);
                context.startActivity(intent);
            }
        }
    }
}
