/*
 * Lists flowers the user has sent in a RecyclerView. Each row shows the flower image, the flower
 * name, the receiving user's nickname and the send date. The texts come from format strings in
 * resources, read through the application context from AppConfig rather than a context held by the
 * adapter. Tapping a row opens the profile of the user in that record.
 */
package com.calnelin.miyuan.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.ProfileActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.FlowerRecord;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.DateUtil;

import java.util.Date;
import java.util.List;

public class SendFlowerRecordAdapter extends RecyclerView.Adapter {
    private List<FlowerRecord> records;

    public SendFlowerRecordAdapter(List<FlowerRecord> records) {
        this.records = records;
    }

    @Override
    public int getItemCount() {
        return records == null ? 0 : records.size();
    }

    public SendFlowerViewHolder createSendRecordViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_send_flower_record, parent, false);
        return new SendFlowerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSendRecordView((SendFlowerViewHolder) holder, position);
    }

    /**
     * Exceptions while filling are printed and swallowed, so one failing record leaves its row
     * partly filled instead of breaking the list.
     */
    public void bindSendRecordView(SendFlowerViewHolder holder, int position) {
        try {
            FlowerRecord record = records.get(position);

            // The flower image goes through the application's shared image loader using the
            // record's WebP address.
            MyApplication.getInstance().imageLoader.displayImage(ImageUrls.getOssWebpUrl(record.flowerImg), holder.flowerImageView);
            // Each line puts one record field into its format string. flower_name_format takes
            // flowerName, send_to_user_format takes nickname, and send_time_format takes
            // createTime read as epoch milliseconds and formatted with DateUtil.dateFormat.
            holder.flowerNameView.setText(String.format(AppConfig.getContext().getString(R.string.flower_name_format), record.flowerName));
            holder.sendToUserView.setText(String.format(AppConfig.getContext().getString(R.string.send_to_user_format), record.nickname));
            holder.sendTimeView.setText(String.format(AppConfig.getContext().getString(R.string.send_time_format), DateUtil.formatDate(new Date(record.createTime), DateUtil.dateFormat)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSendRecordViewHolder(parent, viewType);
    }

    public class SendFlowerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView flowerImageView;
        TextView flowerNameView;
        TextView sendToUserView;
        TextView sendTimeView;


        public SendFlowerViewHolder(View view) {
            super(view);
            flowerImageView = (ImageView) view.findViewById(R.id.flower_img);
            flowerNameView = (TextView) view.findViewById(R.id.flower_name);
            sendToUserView = (TextView) view.findViewById(R.id.send_to_user);
            sendTimeView = (TextView) view.findViewById(R.id.send_time);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A holder with no adapter position, such as one being removed, ignores the click.
            if (position == RecyclerView.NO_POSITION) return;
            final FlowerRecord record = records.get(position);
            Intent intent = new Intent();
            // The listener is set only on the row view, so this check matches it. The record's uid
            // is passed to ProfileActivity under "user_id".
            if (this.itemView.getId() == v.getId()) {
                intent.setClass(v.getContext(), ProfileActivity.class);
                intent.putExtra("user_id", record.uid);
                v.getContext().startActivity(intent);
            }
        }
    }

}
