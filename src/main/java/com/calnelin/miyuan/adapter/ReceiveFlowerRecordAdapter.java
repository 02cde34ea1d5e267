/*
 * Lists flowers the user has received in a RecyclerView. Each row shows the sender's avatar,
 * nickname, the time received and the flower image. createReceiveRecordViewHolder and
 * bindReceiveRecordView create and fill the rows, and tapping a row opens the profile of the user
 * in that record.
 */
package com.calnelin.miyuan.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.ProfileActivity;
import com.calnelin.miyuan.model.FlowerRecord;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.DateUtil;

import java.util.Date;
import java.util.List;

public class ReceiveFlowerRecordAdapter extends RecyclerView.Adapter {
    /**
     * May be null, which gives an empty list. Both binding and click handling read it at the
     * current adapter position.
     */
    private List<FlowerRecord> records;

    public ReceiveFlowerRecordAdapter(List<FlowerRecord> records) {
        this.records = records;
    }

    @Override
    public int getItemCount() {
        return records == null ? 0 : records.size();
    }

    public ReceiveFlowerViewHolder createReceiveRecordViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_receive_flower_record, parent, false);
        return new ReceiveFlowerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindReceiveRecordView((ReceiveFlowerViewHolder) holder, position);
    }

    /**
     * Any exception while filling is printed and swallowed, so one failing record does not break
     * the list. That row keeps whatever it had already been given.
     */
    public void bindReceiveRecordView(ReceiveFlowerViewHolder holder, int position) {
        try {
            FlowerRecord record = records.get(position);
            // The drawee view loads the avatar itself, while the flower image goes through the
            // application's shared image loader as a WebP address.
            holder.avatarView.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(record.avatarUrl)));
            // createTime is read as epoch milliseconds and formatted with
            // DateUtil.dateMinuteFormat.
            holder.receiveTimeView.setText(DateUtil.formatDate(new Date(record.createTime), DateUtil.dateMinuteFormat));
            holder.nicknameView.setText(record.nickname);
            MyApplication.getInstance().imageLoader.displayImage(ImageUrls.getOssWebpUrl(record.flowerImg), holder.flowerImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createReceiveRecordViewHolder(parent, viewType);
    }

    public class ReceiveFlowerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        SimpleDraweeView avatarView;
        ImageView flowerImageView;
        TextView nicknameView;
        TextView receiveTimeView;

        public ReceiveFlowerViewHolder(View view) {
            super(view);
            avatarView = (SimpleDraweeView) view.findViewById(R.id.head_portrait);
            flowerImageView = (ImageView) view.findViewById(R.id.flower_img);
            nicknameView = (TextView) view.findViewById(R.id.nickname);
            receiveTimeView = (TextView) view.findViewById(R.id.receive_time);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Clicks that arrive while the holder is not bound to an item are ignored.
            if (position == RecyclerView.NO_POSITION) return;
            final FlowerRecord record = records.get(position);
            Intent intent = new Intent();
            // Only the row view has this listener, so the id check matches it. The record's uid
            // goes to ProfileActivity as "user_id".
            if (this.itemView.getId() == v.getId()) {
                intent.setClass(v.getContext(), ProfileActivity.class);
                intent.putExtra("user_id", record.uid);
                v.getContext().startActivity(intent);
            }
        }
    }
}
