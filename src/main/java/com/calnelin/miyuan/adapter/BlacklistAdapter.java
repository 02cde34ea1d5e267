/*
 * Shows block-listed users in a RecyclerView and lets each row open that user's profile, report
 * the user or remove the user from the list. bindHolder fills a BlacklistHolder with the avatar,
 * nickname, zodiac sign, the time the user was blocked and an age tag styled by sex. A long press
 * opens an options dialog whose choices open the profile, start a report request or start a
 * removal request. A removal edits the shared blacklists list and notifies the adapter only when
 * the server answers with success. The list passed to the constructor is held by reference, so
 * changes made to it elsewhere need their own notify calls.
 */
package com.calnelin.miyuan.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.ProfileActivity;
import com.calnelin.miyuan.api.BlacklistDeleter;
import com.calnelin.miyuan.api.ReportApi;
import com.calnelin.miyuan.model.Blacklist;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.AstroSignUtil;
import com.calnelin.miyuan.preference.DateUtil;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * <b>描述: 黑名单的适配器 <p/>
 */
public class BlacklistAdapter extends RecyclerView.Adapter {

    private List<Blacklist> blacklists;
    /**
     * This reference to the adapter is used by RemoveBlacklistCallback to call notifyItemRemoved.
     */
    private BlacklistAdapter self;

    public BlacklistAdapter(List<Blacklist> blacklists) {
        this.blacklists = blacklists;
        self = this;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before data arrives.
        return blacklists == null ? 0 : blacklists.size();
    }

    public BlacklistHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blacklist, parent, false);
        return new BlacklistHolder(view);
    }

    public void bindHolder(BlacklistHolder holder, int position) {
        Blacklist blackUser = blacklists.get(position);
        // 头像
        String headPortraitUrl = ImageUrls.getOssImageUrl(blackUser.avatarUrl);
        holder.headPortrait.setImageURI(Uri.parse(headPortraitUrl));
        // 昵称
        holder.nickname.setText(blackUser.nickname);
        // 星座
        Calendar calendar = Calendar.getInstance();
        // birthday is read as milliseconds since the epoch. Calendar.MONTH is zero-based, hence
        // the +1: a birthday on 5 March gives MONTH 2, so getZodiac receives 3 and 5.
        calendar.setTime(new Date(blackUser.birthday));
        String astro = AstroSignUtil.getZodiac(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
        holder.astro.setText(astro);
        // 加入黑名单的时间
        Context context = holder.itemView.getContext();
        // blacklist_time is used as a format string that takes the block time, formatted to the
        // minute.
        String blacklistTime = String.format(context.getResources().getString(R.string.blacklist_time),
                DateUtil.formatDate(new Date(blackUser.blackTime), DateUtil.dateMinuteFormat));
        holder.blacklistTime.setText(blacklistTime);

        // 性别和年龄
        holder.genderTag.setText(String.valueOf(DateUtil.getAge(new Date(blackUser.birthday))));
        // sex 0 selects the woman badge, and any other value, not only 1, selects the man badge.
        // In both cases the tag text is the age computed from birthday.
        if (blackUser.sex == 0) {
            // 女
            holder.genderTag.setBackgroundResource(R.drawable.gender_woman_tag_bg);
            holder.genderTag.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.mipmap.ic_user_famale), null, null, null);
        } else {
            // 男
            holder.genderTag.setBackgroundResource(R.drawable.gender_man_tag_bg);
            holder.genderTag.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.mipmap.ic_user_male), null, null, null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BlacklistHolder) holder, position);
    }

    /**
     * Holds the row views and handles both plain and long clicks for its row. Its inner dialogs
     * and callbacks reach the adapter's list through the enclosing instance.
     */
    public class BlacklistHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        SimpleDraweeView headPortrait;
        TextView nickname;
        TextView genderTag;
        TextView astro;
        TextView blacklistTime;

        public BlacklistHolder(View view) {
            super(view);

            headPortrait = (SimpleDraweeView) view.findViewById(R.id.head_portrait);
            nickname = (TextView) view.findViewById(R.id.nickname);
            genderTag = (TextView) view.findViewById(R.id.gender_tag);
            astro = (TextView) view.findViewById(R.id.astro);
            blacklistTime = (TextView) view.findViewById(R.id.blacklist_time);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION means the holder no longer maps to an item, for example while a removal
            // is still being laid out, so the click is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            Blacklist user = blacklists.get(position);
            Intent intent = new Intent();
            intent.setClass(view.getContext(), ProfileActivity.class);
            intent.putExtra("user_id", user.uid);
            view.getContext().startActivity(intent);
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            final Blacklist blackUser = blacklists.get(position);
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(R.string.options);
            // Options are handled by index, so the blacklist_options array must stay in the order
            // profile, report, remove to match the cases below.
            builder.setItems(view.getContext().getResources().getStringArray(R.array.blacklist_options), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int position) {
                    // Here position is the index of the chosen option and hides the adapter
                    // position of the same name.
                    switch (position) {
                        case 0: // 资料
                            Intent intent = new Intent(itemView.getContext(), ProfileActivity.class);
                            intent.putExtra("user_id", blackUser.uid);
                            itemView.getContext().startActivity(intent);
                            break;

                        case 1: // 举报
                            showReportDialog(blackUser.uid);
                            break;

                        case 2: // 移出黑名单
                            // The entry leaves the list only when the server reports success, in
                            // onSuccess.
                            new RemoveBlacklistCallback(blackUser).deleteBlacklistUser(blackUser.uid);
                            break;

                        default:
                            break;
                    }
                }
            });
            builder.show();

            // Returning true consumes the long press, so the row's click listener does not also
            // open the profile.
            return true;
        }

        /**
         * 举报对话框
         */
        private void showReportDialog(final int reportUid) {
            // Builds a single-choice dialog over the report_abuse reasons. The text of the chosen
            // reason, not its index, is what gets submitted for reportUid.
            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            builder.setTitle(R.string.report_abuse);
            final String[] reportArray = itemView.getContext().getResources().getStringArray(R.array.report_abuse);
            // The first reason is preselected and no item listener is set, so the dialog's
            // ListView tracks the checked row and a reason is already checked when OK is pressed.
            builder.setSingleChoiceItems(new ArrayAdapter<>(itemView.getContext(), R.layout.item_single_choice, reportArray), 0, null);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    ListView listView = ((AlertDialog) dialog).getListView();
                    // The selection is read back from the dialog's own ListView at the moment OK
                    // is pressed.
                    String reportContent = (String) listView.getAdapter().getItem(listView.getCheckedItemPosition());
                    new ReportCallback().submitReport(reportUid, reportContent);
                }
            });
            builder.show();
        }

        /**
         * A removal request bound to the entry chosen at the long press. Calling
         * deleteBlacklistUser starts the request, and its outcome arrives through onSuccess or
         * onFailure.
         */
        class RemoveBlacklistCallback extends BlacklistDeleter {
            private Blacklist blackUser;

            RemoveBlacklistCallback(Blacklist blackUser) {
                this.blackUser = blackUser;
            }

            @Override
            public void onSuccess(Integer response) {
                // The entry chosen at the long press is looked up when the server answers, as the
                // holder may show another user by then.
                int position = blacklists.indexOf(blackUser);
                // indexOf gives -1 when the entry is no longer in the list; then nothing is
                // removed, but the success toast still shows.
                if (position >= 0) {
                    blacklists.remove(position);
                    self.notifyItemRemoved(position);
                }
                ToastUtil.showToast(R.string.cancel_success);
            }

            @Override
            public void onFailure(String responseString) {
                // The server's failure text is shown as it is, and the list stays unchanged.
                ToastUtil.showToast(responseString);
            }
        }

        /**
         * Only reports the outcome of submitReport as a toast and changes no adapter state.
         */
        class ReportCallback extends ReportApi {

            @Override
            public void onSuccess(Integer response) {
                ToastUtil.showToast(R.string.report_success);
            }

            @Override
            public void onFailure(String responseString) {
                ToastUtil.showToast(responseString);
            }
        }
    }
}
