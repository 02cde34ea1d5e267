/*
 * Shows one sticker pack taken from the intent extra "sticker_packs" and lets the user download
 * it. bindData fills the views, sizes the preview once its bitmap loads, and sets the download
 * button from whether StickerPackDao already holds the pack. Tapping download goes straight to
 * startDownload for a free pack or a member user, and otherwise offers the member center.
 * StickerPackDownloadCallback then stores the pack and notifies StickerPacksNotifier, or puts the
 * button back into its downloadable state.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.StickerPackAdd;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.StickerPackDao;
import com.calnelin.miyuan.event.StickerPacksNotifier;
import com.calnelin.miyuan.model.StickerPacks;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import mehdi.sakout.fancybuttons.FancyButton;

public class StickerPackDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Pack being shown. It stays null when the intent carries none, and bindData is then skipped.
     */
    private StickerPacks stickerPack;

    private SimpleDraweeView thumbnail;
    private ImageView previewImage;
    private TextView titleView;
    private TextView artistView;
    private TextView priceView;
    private TextView descriptionView;
    private FancyButton downloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_detail);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        findViews();
        setListeners();
        loadPackFromIntent();
    }

    private void findViews() {
        thumbnail = (SimpleDraweeView) findViewById(R.id.thumbnail);
        titleView = (TextView) findViewById(R.id.title);
        artistView = (TextView) findViewById(R.id.artist);
        priceView = (TextView) findViewById(R.id.price);
        descriptionView = (TextView) findViewById(R.id.description);
        downloadButton = (FancyButton) findViewById(R.id.download);
        previewImage = (ImageView) findViewById(R.id.preview_img);
    }

    private void setListeners() {
        downloadButton.setOnClickListener(this);
    }

    private void loadPackFromIntent() {
        stickerPack = (StickerPacks) getIntent().getSerializableExtra("sticker_packs");
        if (stickerPack != null) {
            bindData();
        }
    }

    private void bindData() {
        thumbnail.setImageURI(Uri.parse("http://www.oss.example/" + stickerPack.thumbnail));
        titleView.setText(stickerPack.name);
        artistView.setText(stickerPack.artist);
        getSupportActionBar().setTitle(stickerPack.name);
        descriptionView.setText(stickerPack.description);
        // A pack already stored locally gets a grey, disabled button, so it cannot be downloaded
        // again from here.
        if (StickerPackDao.exists(stickerPack.id)) {
            downloadButton.setText(getResources().getString(R.string.already_download));
            downloadButton.setBackgroundColor(getResources().getColor(R.color.gray_text));
            downloadButton.setEnabled(false);
        } else {
            downloadButton.setText(getResources().getString(R.string.download));
            downloadButton.setEnabled(true);
        }

        // The price label shows only member or free; no amount is read from the pack.
        if (stickerPack.isMember) {
            priceView.setText(R.string.member);
        } else {
            priceView.setText(R.string.free);
        }

        MyApplication.getInstance().imageLoader.displayImage("http://www.oss.example/" + stickerPack.previewUri, previewImage, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Fit the preview to the screen width minus margins, keeping the bitmap's aspect ratio
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) previewImage.getLayoutParams();
                params.width = DisplayUtil.getScreenWidth(StickerPackDetailActivity.this) - DisplayUtil.dpToPx(StickerPackDetailActivity.this, 16);
                // Example: a 1080 px wide screen with 16 dp as 48 px gives a width of 1032. A 500
                // x 250 bitmap then gets a height of 1032 / 500 * 250 = 516. Dividing as a double
                // keeps the fraction that integer division would drop.
                params.height = (int) (((double) params.width) / loadedImage.getWidth() * loadedImage.getHeight());
                previewImage.setLayoutParams(params);
            }
        });
    }

    /**
     * Shown when a non-member taps download on a member pack. OK opens the member center; cancel
     * only closes the dialog.
     */
    private void showMemberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(StickerPackDetailActivity.this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.no_member_download_tips);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(StickerPackDetailActivity.this, MemberCenterActivity.class);
                startActivity(intent);
            }
        });
        builder.show();
    }

    private void startDownload() {
        // The request is sent first, then the button is greyed and disabled until the callback
        // either re-enables it or marks the pack downloaded.
        new StickerPackDownloadCallback().addStickerPack(stickerPack.id);
        downloadButton.setText(getResources().getString(R.string.downloading));
        downloadButton.setBackgroundColor(getResources().getColor(R.color.gray_text));
        downloadButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download:
                if (stickerPack.isMember) {
                    // Only member packs check the user's membership; free packs go straight to
                    // download.
                    if (AppConfig.getUser().isMember) {
                        startDownload();
                    } else {
                        showMemberDialog();
                    }
                } else {
                    startDownload();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }


    /**
     * Receives the result of the add request; both outcomes update downloadButton, which belongs
     * to the activity.
     */
    class StickerPackDownloadCallback extends StickerPackAdd {

        @Override
        public void onSuccess(StickerPacks stickerPack) {
            if (stickerPack != null) {
                // A pack that comes back with no stickers counts as a failure and goes through
                // onFailure with the download-failure text.
                if (stickerPack.stickersModels != null && stickerPack.stickersModels.size() != 0) {
                    // The pack is stored first, then the pack list is reported as changed. The
                    // button keeps its grey, disabled state and only its text changes.
                    StickerPackDao.insert(stickerPack);
                    StickerPacksNotifier.getInstance().notifyPacksChanged(stickerPack);
                    downloadButton.setText(getResources().getString(R.string.already_download));
                } else {
                    onFailure(getResources().getString(R.string.download_failure));
                }
            }
        }

        @Override
        public void onFailure(String message) {
            // Shows the message, then undoes startDownload by restoring the text, the default and
            // focus colours and the enabled state, so the user can try again.
            ToastUtil.showToast(message);
            downloadButton.setText(getResources().getString(R.string.download));
            downloadButton.setBackgroundColor(getResources().getColor(R.color.fb_defaultColor));
            downloadButton.setFocusBackgroundColor(getResources().getColor(R.color.fb_focusColor));
            downloadButton.setEnabled(true);
        }
    }
}
