/*
 * Shows one dating request, either passed whole in the dating_apply extra or fetched by its
 * dating_apply_id through DetailLoadCallback, and binds it into the views in bindData. The type
 * extra sets the wording of the status line: "send" uses the texts for a request the user made,
 * and any other value uses the texts for one they received. Only a "receive" request still at
 * status 0 shows the agree and refuse buttons. Taps open the other user's profile, the map or a
 * chat, or answer the request, and all of them need datingApply set. Page time is reported to
 * MobclickAgent between onResume and onPause.
 */
package com.calnelin.miyuan.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.DatingFinder;
import com.calnelin.miyuan.api.DatingStatusUpdater;
import com.calnelin.miyuan.event.DatingStatusNotifier;
import com.calnelin.miyuan.model.DatingApply;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.DateUtil;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.util.Date;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 约见详情页面
 */
public class DatingDetailedActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 用户头像
     */
    private SimpleDraweeView avatarView;

    /**
     * 昵称
     */
    private TextView nicknameText;

    /**
     * 约见项目
     */
    private TextView projectText;

    /**
     * 约见时间
     */
    private TextView timeText;

    /**
     * 约见时间日期
     */
    private TextView dateText;

    /**
     * 约见地点
     */
    private TextView addressText;

    /**
     * 留言
     */
    private TextView leaveMessageText;

    /**
     * 聊天按钮
     */
    private FancyButton chatButton;

    /**
     * 用户信息布局
     */
    private RelativeLayout userInfoLayout;

    /**
     * 约见状态
     */
    private TextView statusText;

    /**
     * 地理位置图
     */
    private SimpleDraweeView locationImage;

    /**
     * 等待布局
     */
    private LinearLayout waitingLayout;

    /**
     * 拒绝按钮
     */
    private FancyButton refuseButton;

    /**
     * 同意按钮
     */
    private FancyButton agreeButton;

    /**
     * 约见申请
     */
    private DatingApply datingApply;

    /**
     * 约见申请类型
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dating_detailed);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        // Views are found before loadData, since a record passed in the intent is bound at once;
        // listeners come after, and onClick ignores taps until datingApply is set.
        initViews();
        loadData();
        bindClickListeners();
    }

    private void initViews() {
        avatarView = (SimpleDraweeView) findViewById(R.id.head_portrait);
        nicknameText = (TextView) findViewById(R.id.nickname);
        projectText = (TextView) findViewById(R.id.dating_project);
        timeText = (TextView) findViewById(R.id.time);
        dateText = (TextView) findViewById(R.id.date);
        addressText = (TextView) findViewById(R.id.address);
        leaveMessageText = (TextView) findViewById(R.id.leave_message);
        chatButton = (FancyButton) findViewById(R.id.chat);
        userInfoLayout = (RelativeLayout) findViewById(R.id.user_info_lay);
        statusText = (TextView) findViewById(R.id.dating_status);
        locationImage = (SimpleDraweeView) findViewById(R.id.location_img);
        waitingLayout = (LinearLayout) findViewById(R.id.waiting_response_lay);
        refuseButton = (FancyButton) findViewById(R.id.refuse);
        agreeButton = (FancyButton) findViewById(R.id.agree);
    }

    /**
     * 展示状态
     */
    private void showStatus(int status) {
        // Each direction has its own texts for codes 0 to 2, while codes 3 and 4 use the same text
        // for both; any other value leaves the status text unchanged.
        if (type.equals("send")) {
            if (status == 0) {
                statusText.setText(R.string.wait_agree_other_side);
            } else if (status == 1) {
                statusText.setText(R.string.already_agree_other_side);
            } else if (status == 2) {
                statusText.setText(R.string.already_refused_other_side);
            } else if (status == 3) {
                statusText.setText(R.string.time_out_cancel);
            } else if (status == 4) {
                statusText.setText(R.string.already_end);
            }
        } else {
            if (status == 0) {
                statusText.setText(R.string.wait_agree_my);
            } else if (status == 1) {
                statusText.setText(R.string.already_agree);
            } else if (status == 2) {
                statusText.setText(R.string.already_refused);
            } else if (status == 3) {
                statusText.setText(R.string.time_out_cancel);
            } else if (status == 4) {
                statusText.setText(R.string.already_end);
            }
        }
    }

    private void loadData() {
        // A full record in the intent is used as is and no request is made; otherwise the id extra
        // is fetched, with -1 meaning none was given, in which case the page stays empty.
        datingApply = (DatingApply) getIntent().getSerializableExtra("dating_apply");
        type = getIntent().getStringExtra("type");
        if (datingApply != null) {
            bindData();
        } else {
            int datingApplyId = getIntent().getIntExtra("dating_apply_id", -1);
            if (datingApplyId != -1) {
                LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_load_data);
                DetailLoadCallback callback = new DetailLoadCallback();
                callback.findDating(datingApplyId);
            }
        }
    }

    private void bindData() {
        // Reads every shown field from datingApply, so this runs only after that is set, either
        // from the intent or from the fetch.
        avatarView.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(datingApply.avatarUrl)));
        nicknameText.setText(datingApply.nickname);
        projectText.setText(String.format(getResources().getString(R.string.dating_theme_format),
                datingApply.project));
        timeText.setText(String.format(getResources().getString(R.string.time_format),
                DateUtil.formatDate(new Date(datingApply.datingTime), DateUtil.timeFormat)));
        // The same datingTime millisecond value feeds both the time line and the date line, in two
        // formats.
        dateText.setText(DateUtil.formatDate(new Date(datingApply.datingTime), DateUtil.dateFormatCn));
        leaveMessageText.setText(String.format(getResources().getString(R.string.leave_message_format), datingApply
                .leaveMessage));
        addressText.setText(String.format(getResources().getString(R.string.address_format), datingApply.address));
        // The map image size is 180 for the height and the screen width less 30 for the width,
        // both passed through DisplayUtil, in the pixel values those calls return.
        int height = DisplayUtil.toPx(this, 180);
        int width = DisplayUtil.getScreenWidth(this) - DisplayUtil.toPx(this, 30);
        // The static map request takes longitude before latitude, and the size as width*height.
        String locationUrl = "http://restapi.amap.com/v3/staticmap?location=" + datingApply.longitude + "," +
                datingApply.latitude + "&zoom=17&size=" + width + "*" + height +
                "&key=YOUR_AMAP_KEY";
        locationImage.setImageURI(Uri.parse(locationUrl));
        // Hidden first, so the answer buttons appear only for a received request still at status
        // 0.
        waitingLayout.setVisibility(View.GONE);
        if (type.equals("receive") && datingApply.datingStatus == 0) {
            waitingLayout.setVisibility(View.VISIBLE);
        }
        showStatus(datingApply.datingStatus);
    }

    private void bindClickListeners() {
        chatButton.setOnClickListener(this);
        userInfoLayout.setOnClickListener(this);
        locationImage.setOnClickListener(this);
        agreeButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
    }

    /**
     * Every branch reads datingApply, so taps do nothing while it is still loading or its load
     * failed.
     */
    @Override
    public void onClick(View v) {
        if (datingApply == null) {
            return;
        }
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.user_info_lay:
                intent.setClass(this, ProfileActivity.class);
                intent.putExtra("user_id", datingApply.uid);
                startActivity(intent);
                break;
            case R.id.location_img:
                intent.setClass(this, LocationDetailActivity.class);
                intent.putExtra("latitude", datingApply.latitude);
                intent.putExtra("longitude", datingApply.longitude);
                startActivity(intent);
                break;
            case R.id.chat:
                intent.setClass(this, ChatActivity.class);
                intent.putExtra("user_id", datingApply.uid);
                intent.putExtra("nickname", datingApply.nickname);
                intent.putExtra("face_url", datingApply.avatarUrl);
                startActivity(intent);
                break;
            case R.id.refuse:
                // The update is sent, and the screen and the DatingStatusNotifier listeners change
                // at once; this page does not wait for the update's result.
                new DatingStatusUpdater().updateStatus(datingApply.id, 2);
                waitingLayout.setVisibility(View.GONE);
                showStatus(2);
                DatingStatusNotifier.getInstance().notifyDatingStatusChanged(datingApply.id, 2);
                break;
            case R.id.agree:
                // Same steps as refuse, with status 1.
                new DatingStatusUpdater().updateStatus(datingApply.id, 1);
                waitingLayout.setVisibility(View.GONE);
                showStatus(1);
                DatingStatusNotifier.getInstance().notifyDatingStatusChanged(datingApply.id, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the record when only its id came in the intent; a null result closes the loading
     * dialog and binds nothing.
     */
    class DetailLoadCallback extends DatingFinder {

        @Override
        public void onSuccess(DatingApply apply) {
            LoadingDialog.getInstance(DatingDetailedActivity.this).dismiss();
            if (apply != null) {
                datingApply = apply;
                bindData();
            }
        }

        @Override
        public void onFailure(String error) {
            // The page stays open without data, so its taps remain ignored.
            ToastUtil.showToast(error);
            LoadingDialog.getInstance(DatingDetailedActivity.this).dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the page timing started in onResume; the two pairs of calls must stay matched.
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Starts timing this page under its class name.
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }
}
