/*
 * Lists sticker packs for download, showing each pack's thumbnail, name, artist and whether it is
 * member-only or free, and lets the user open a pack's detail screen or download it. For each row,
 * bindHolder asks StickerPackDao.exists whether to show the download button or an
 * already-downloaded label. Tapping download checks membership for member-only packs.
 * startDownload then switches the row to a downloading label and passes the request to a new
 * StickerDownloadCallback. On success the callback stores the pack and notifies
 * StickerPacksNotifier; on either outcome it refreshes the row, so bindHolder reads the DAO again.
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
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.MemberCenterActivity;
import com.calnelin.miyuan.activity.StickerPackDetailActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.StickerPackDao;
import com.calnelin.miyuan.event.StickerPacksNotifier;
import com.calnelin.miyuan.model.StickerPacks;
import com.calnelin.miyuan.api.StickerPackAdd;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class StickerPackDownloadAdapter extends RecyclerView.Adapter {
    private List<StickerPacks> packs;

    public StickerPackDownloadAdapter(List<StickerPacks> packs) {
        this.packs = packs;
    }

    @Override
    public int getItemCount() {
        return packs == null ? 0 : packs.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createHolder(viewGroup, type);
    }

    public StickerPackViewHolder createHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker_packs_download, parent, false);
        return new StickerPackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindHolder((StickerPackViewHolder) viewHolder, position);
    }

    public void bindHolder(StickerPackViewHolder holder, int position) {
        StickerPacks pack = packs.get(position);
        // The pack's thumbnail path is appended to a fixed base URL prefix.
        Uri imageUri = Uri.parse("http://static.example/" + pack.thumbnail);
        holder.icon.setImageURI(imageUri);
        holder.title.setText(pack.name);
        holder.artist.setText(pack.artist);
        if (pack.isMember) {
            holder.price.setText(R.string.member);
        } else {
            holder.price.setText(R.string.free);
        }

        // Both branches set the visibility of both views because holders are recycled, and a
        // reused row may still carry the other state.
        if (StickerPackDao.exists(pack.id)) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.downloadStatus.setText(R.string.already_download);
            holder.downloadStatus.setVisibility(View.VISIBLE);
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadStatus.setVisibility(View.GONE);
        }
    }

    public class StickerPackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        SimpleDraweeView icon;
        TextView title;
        TextView artist;
        TextView price;
        FancyButton downloadButton;
        TextView downloadStatus;

        public StickerPackViewHolder(View itemView) {
            super(itemView);
            icon = (SimpleDraweeView) itemView.findViewById(R.id.sticker_icon);
            title = (TextView) itemView.findViewById(R.id.sticker_title);
            downloadButton = (FancyButton) itemView.findViewById(R.id.download);
            downloadStatus = (TextView) itemView.findViewById(R.id.download_status);
            artist = (TextView) itemView.findViewById(R.id.sticker_artist);
            price = (TextView) itemView.findViewById(R.id.sticker_price);
            itemView.setOnClickListener(this);
            // The row and the button share one handler, and onClick tells them apart by the
            // clicked view's id.
            downloadButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The holder reports NO_POSITION once its row is removed or during a pending layout
            // change, so the tap is ignored instead of calling packs.get(-1).
            if (position == RecyclerView.NO_POSITION) return;
            StickerPacks pack = packs.get(position);
            // A tap on the row itself opens the detail screen with the pack under the extra
            // "sticker_packs".
            if (view.getId() == itemView.getId()) {
                Intent intent = new Intent(view.getContext(),
                        StickerPackDetailActivity.class);
                intent.putExtra("sticker_packs", pack);
                view.getContext().startActivity(intent);
            } else if (view.getId() == R.id.download) {
                //会员贴画需要会员身份才能下载
                if (pack.isMember) {
                    // A member-only pack downloads only when the user from AppConfig is a member;
                    // otherwise the dialog offers the member center. A free pack downloads for
                    // anyone.
                    if (AppConfig.getUser().isMember) {
                        startDownload(position, this, pack);
                    } else {
                        showMemberDialog(view.getContext());
                    }
                } else {
                    startDownload(position, this, pack);
                }
            }
        }
    }

    private void startDownload(int position, StickerPackViewHolder
            holder, StickerPacks pack) {
        // Each download gets a new callback. It keeps the row position from tap time, used later
        // for notifyItemChanged, and the context, used to look up the failure string.
        StickerDownloadCallback callback =
                new StickerDownloadCallback(position,
                        holder.itemView.getContext());
        callback.addStickerPack(pack.id);
        // The downloading label stays until the callback calls notifyItemChanged. The rebind then
        // shows the button again after a failure, or the already-downloaded label after a success,
        // because the pack is now in the DAO.
        holder.downloadButton.setVisibility(View.GONE);
        holder.downloadStatus.setVisibility(View.VISIBLE);
        holder.downloadStatus.setText(R.string.downloading);
    }

    /**
     * The row position given to the constructor is passed to notifyItemChanged() after both
     * success and failure.
     */
    class StickerDownloadCallback extends StickerPackAdd {
        int position;
        Context context;

        public StickerDownloadCallback(int position, Context context) {
            this.position = position;
            this.context=context;
        }

        @Override
        public void onSuccess(StickerPacks pack) {
            // A null result is ignored: there is no toast and notifyItemChanged() is not called.
            if (pack != null) {
                // A pack with a null or empty sticker list counts as a failure: nothing is stored,
                // a download_failure toast is shown, and the row goes back to the download button.
                if (pack.stickersModels == null || pack.stickersModels.size() == 0) {
                    onFailure(context.getResources().getString(R.string.download_failure));
                } else {
                    // The insert comes before notifyItemChanged so that StickerPackDao.exists,
                    // called during the rebind, finds the pack.
                    StickerPackDao.insert(pack);
                    StickerPacksNotifier.getInstance().notifyPacksChanged(pack);
                    StickerPackDownloadAdapter.this.notifyItemChanged(position);
                }
            }
        }

        @Override
        public void onFailure(String error) {
            ToastUtil.showToast(error);
            StickerPackDownloadAdapter.this.notifyItemChanged(position);
        }
    }

    /**
     * Cancel only dismisses the dialog; OK dismisses it and then opens MemberCenterActivity with
     * the tapped view's context.
     */
    private void showMemberDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.no_member_download_tips);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(context, MemberCenterActivity.class);
                context.startActivity(intent);
            }
        });
        builder.show();
    }
}
