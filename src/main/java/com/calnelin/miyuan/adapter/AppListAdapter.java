/*
 * Lists downloadable apps that pay points. On a download tap it checks the user's daily earning
 * caps locally, then asks the server to credit the download. A tap goes from AppViewHolder.onClick
 * through handleItemClick to MakeMoneyCallback. The server's result code then decides between
 * crediting the user and starting DownloadService, showing a cap message, or showing the
 * membership dialog. The caps come from the AppConfig user record, which is updated in place with
 * the balances the server returns.
 */
package com.calnelin.miyuan.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.AppDownload;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.event.VipTabNotifier;
import com.calnelin.miyuan.event.MakeMoneyManager;
import com.calnelin.miyuan.model.AppDownloadResult;
import com.calnelin.miyuan.model.AppList;
import com.calnelin.miyuan.service.DownloadService;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class AppListAdapter extends RecyclerView.Adapter {
    private List<AppList> appList;
    private Context context;

    public AppListAdapter(Context context, List<AppList> appList) {
        this.context = context;
        this.appList = appList;
    }

    private void handleItemClick(AppList app) {
        // Passes if either the member cap or the non-member cap still has room for this app's
        // points, so a member can also pass on the non-member cap. Example: thatDayMoney 8 plus
        // points 3 gives 11. A member with makeMoneyDay 10 and a non-member cap of 5 fails both
        // checks and gets the cap toast. A non-member with a cap of 12 passes.
        if ((AppConfig.getUser().isMakeMoneyMember
                && AppConfig.getUser().makeMoneyDay >= AppConfig.getUser().thatDayMoney + app.points)
                || AppConfig.getUser().no_member_max_make_money_day >=  AppConfig.getUser().thatDayMoney + app.points) {
            MakeMoneyCallback callback = new MakeMoneyCallback(app);
            // The server request is keyed by app id. The app itself is kept for the response
            // handler.
            callback.requestAppDownload(app.id);
        } else {
            if (AppConfig.getUser().isMakeMoneyMember) {
                ToastUtil.showToast(R.string.day_make_money_max_tips);
            } else {
                // Non-members over the cap are offered membership instead of a toast.
                showMemberDialog();
            }
        }
    }

    private void showMemberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.make_money_tips));
        // The non-member cap is cast to int before it fills the format string.
        SpannableString spanTips = new SpannableString(String.format(context.getString(R.string.open_make_money_member_tips),
                (int) AppConfig.getUser().no_member_max_make_money_day));
        spanTips.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray_text)), 0, spanTips.length(), 0);
        builder.setMessage(spanTips);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.kaitong, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VipTabNotifier.getInstance().openMemberPurchase();
            }
        });
        builder.show();
    }

    private void startDownload(AppList app) {
        Intent intent = new Intent(context, DownloadService.class);
        // The service receives the download url, the display name and the package name as extras.
        intent.putExtra("apk_download_url", app.downloadUrl);
        intent.putExtra("app_name",  app.appName);
        intent.putExtra("apk_package_name",  app.packageName);
        context.startService(intent);
    }

    class MakeMoneyCallback extends AppDownload {
        AppList app;
        public MakeMoneyCallback(AppList app) {
            this.app = app;
        }

        @Override
        public void onSuccess(AppDownloadResult result) {
            // On code 0 the local user takes the server's balance and day total, so the next cap
            // check in handleItemClick uses these values. Codes other than 0, 1 and 2 are ignored.
            if (result.code == 0) {
                AppConfig.getUser().makeMoneyBalance = result.makeMoneyBalance;
                AppConfig.getUser().thatDayMoney = result.thatDayMoney;
                // Points are shown as they are here, while the list label truncates them to int.
                ToastUtil.showToast("+" + app.points + "元");
                startDownload(app);
                MakeMoneyManager.getInstance().updateBalance();
            } else if (result.code == 1) {
                ToastUtil.showToast(R.string.day_make_money_max_tips);
            } else if (result.code == 2) {
                showMemberDialog();
            }
        }

        @Override
        public void onFailure(String error) {
            ToastUtil.showToast( error);
        }
    }

    @Override
    public int getItemCount() {
        return appList == null ? 0 :appList.size();
    }

    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        FancyButton downloadButton;
        TextView nameView;
        TextView sloganView;
        SimpleDraweeView icon;
        TextView sizeView;
        TextView moneyView;

        public AppViewHolder(View itemView) {
            super(itemView);

            icon = (SimpleDraweeView) itemView.findViewById(R.id.app_icon);
            downloadButton = (FancyButton) itemView.findViewById(R.id.download);
            nameView = (TextView) itemView.findViewById(R.id.app_name);
            sizeView = (TextView) itemView.findViewById(R.id.app_size);
            sloganView = (TextView) itemView.findViewById(R.id.app_slogan);
            moneyView = (TextView) itemView.findViewById(R.id.download_money);

            downloadButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                // getAdapterPosition can return NO_POSITION (-1) while an item is being removed or
                // rebound. The exception that get then throws is caught below.
                int position = getAdapterPosition();
                AppList app = appList.get(position);
                switch (v.getId()) {
                    case R.id.download:
                        handleItemClick(app);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public AppViewHolder createAppViewHolder(ViewGroup viewGroup, int viewType) {
        final View appView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_app_download, viewGroup, false);
        return new AppViewHolder(appView);
    }

    public void bindAppItem(AppViewHolder holder, int position) {
        try {
            AppList app = appList.get(position);
            // The icon path is appended to a fixed host to form the image URI.
            holder.icon.setImageURI(Uri.parse("http://www.oss.example/" + app.iconUrl));
            holder.nameView.setText(app.appName);
            holder.sloganView.setText(app.slogan);
            holder.sizeView.setText(app.appSize);
            // The int cast drops any fraction, so 2.9 points shows as 2.
            holder.moneyView.setText("下载赚" + (int)app.points + "元");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type, so every holder is an AppViewHolder and the cast in
        // onBindViewHolder holds.
        return createAppViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAppItem((AppViewHolder) holder, position);
    }
}
