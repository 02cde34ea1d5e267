/*
 * Shows another user's profile and the actions a viewer can take on it. onCreate binds the views
 * and listeners, then loadProfile reads the "user_id" extra and asks ProfileLoadListener to fetch
 * that user. On success the User goes into the user field and fillProfile fills the screen. When
 * both sides have a position and are in the same city, it also moves the viewer's own coordinates
 * by the reported distance and direction, asks LocationLoadListener for nearby places, and shows
 * the first result as a static map. Clicks, menu items and dialogs all read the stored user, so
 * they do nothing until the load has succeeded. Server replies come back through small inner
 * listener subclasses that update views and show toasts.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.ProfilePictureAdapter;
import com.calnelin.miyuan.api.BlacklistAdd;
import com.calnelin.miyuan.api.FollowAddApi;
import com.calnelin.miyuan.api.PoiSearcher;
import com.calnelin.miyuan.api.ReportApi;
import com.calnelin.miyuan.api.UserInfoFetcher;
import com.calnelin.miyuan.api.VisitorAdd;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.AMapPoi;
import com.calnelin.miyuan.model.Picture;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mehdi.sakout.fancybuttons.FancyButton;

import pl.charmas.android.tagview.TagView;

public class ProfileActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Id read from the intent in loadProfile; -1 means the extra was absent.
     */
    private int userId;
    /**
     * Stays null until ProfileLoadListener.onSuccess stores a non-null result, and the click and
     * dialog handlers check this before acting.
     */
    private User user;
    /**
     * Only the recharge dialog is kept here, because the buttons inside its custom layout dismiss
     * it through this field rather than through a dialog callback.
     */
    private AlertDialog dialog;

    private CoordinatorLayout mainContent;
    private SimpleDraweeView backdropImage;
    private SimpleDraweeView headPortrait;
    private GridView pictureGrid;
    private TextView pictureNumText;
    private LinearLayout picturesLayout;

    private FancyButton seeWechatButton;
    private FancyButton seeQqButton;
    private FancyButton seePhoneButton;
    private LinearLayout contactDetailsLayout;
    private LinearLayout wechatNumberLayout;
    private LinearLayout qqNumberLayout;
    private LinearLayout phoneNumberLayout;

    private TextView barNicknameText;
    private TextView editUserInfoText;
    private TextView vipTagText;

    //位置信息
    private SimpleDraweeView locationImage;
    private LinearLayout addressLayout;
    private TextView addressText;
    /**
     * Set only by showLocation and read by the location-image click; both stay 0 until a place has
     * been parsed, and 0 makes that click do nothing.
     */
    public double longitude;
    public double latitude;

    private TextView userIdText;
    private TextView nicknameText;
    private TextView hometownText;
    private TextView jobText;
    private TextView emotionStatusText;
    private TextView eduLevelText;
    private TextView signatureText;
    private TextView wechatNumberText;
    private TextView qqNumberText;
    private TextView phoneNumberText;
    private TagView personalityTagView;
    private TagView interestTagView;
    private LinearLayout myTagLayout;
    private LinearLayout interestTagLayout;

    private TextView onlineStatusText;

    private FancyButton sendMsgButton;
    private FancyButton supportButton;
    private FancyButton sendFlowerButton;
    private FancyButton datingButton;

    private ProfilePictureAdapter pictureAdapter;

    /**
     * Must run after setContentView and before bindListeners, because every later method uses
     * these fields without null checks.
     */
    private void bindViews() {
        mainContent = (CoordinatorLayout) findViewById(R.id.main_content);
        backdropImage = (SimpleDraweeView) findViewById(R.id.backdrop);
        headPortrait = (SimpleDraweeView) findViewById(R.id.head_portrait);
        pictureGrid = (GridView) findViewById(R.id.imgs_grid);
        pictureNumText = (TextView) findViewById(R.id.picture_num);
        picturesLayout = (LinearLayout) findViewById(R.id.pictures_lay);

        seeWechatButton = (FancyButton) findViewById(R.id.see_wechat);
        seeQqButton = (FancyButton) findViewById(R.id.see_qq);
        seePhoneButton = (FancyButton) findViewById(R.id.see_phone);
        contactDetailsLayout = (LinearLayout) findViewById(R.id.contact_details_lay);
        wechatNumberLayout = (LinearLayout) findViewById(R.id.wechat_number_lay);
        qqNumberLayout = (LinearLayout) findViewById(R.id.qq_number_lay);
        phoneNumberLayout = (LinearLayout) findViewById(R.id.phone_number_lay);

        barNicknameText = (TextView) findViewById(R.id.bar_nickname);

        locationImage = (SimpleDraweeView) findViewById(R.id.location_img);
        addressLayout = (LinearLayout) findViewById(R.id.address_lay);
        addressText = (TextView) findViewById(R.id.address);

        onlineStatusText = (TextView) findViewById(R.id.online_status);

        sendMsgButton = (FancyButton) findViewById(R.id.send_msg);
        supportButton = (FancyButton) findViewById(R.id.support);
        sendFlowerButton = (FancyButton) findViewById(R.id.send_flower);
        datingButton = (FancyButton) findViewById(R.id.dating);

        userIdText = (TextView) findViewById(R.id.user_id);
        nicknameText = (TextView) findViewById(R.id.nickname);
        hometownText = (TextView) findViewById(R.id.hometown);
        jobText = (TextView) findViewById(R.id.job);
        emotionStatusText = (TextView) findViewById(R.id.emotion_status);
        eduLevelText = (TextView) findViewById(R.id.edu_level);
        signatureText = (TextView) findViewById(R.id.signature);
        wechatNumberText = (TextView) findViewById(R.id.wechat_number);
        qqNumberText = (TextView) findViewById(R.id.qq_number);
        phoneNumberText = (TextView) findViewById(R.id.phone_number);
        personalityTagView = (TagView) findViewById(R.id.personality_tag);
        interestTagView = (TagView) findViewById(R.id.interest_tag);
        myTagLayout = (LinearLayout) findViewById(R.id.my_tag_lay);
        interestTagLayout = (LinearLayout) findViewById(R.id.interest_tag_lay);

        editUserInfoText = (TextView) findViewById(R.id.edit_user_info);
        // The edit link is hidden unconditionally, since this screen only shows profiles in
        // read-only form.
        editUserInfoText.setVisibility(View.GONE);
        vipTagText = (TextView) findViewById(R.id.vip_tag);
    }

    /**
     * Renders one place as a static map image and an address line. The image is 150dp tall and
     * spans the screen width minus 16dp. The place's location string is split on a comma, with
     * longitude first and latitude second. If there are fewer than two parts or a number fails to
     * parse, the exception is caught and printed before the fields change, so the map click stays
     * inactive.
     */
    private void showLocation(AMapPoi poi) {
        try {
            int height = DisplayUtil.dpToPx(this, 150.0F);
            int width = DisplayUtil.getScreenWidth(this) - DisplayUtil.dpToPx(this, 16.0F);

            String locKey = "YOUR_AMAP_KEY";
            String[] locs = poi.location.split(",");
            double longitude = Double.parseDouble(locs[0]);
            double latitude = Double.parseDouble(locs[1]);
            // Stored before the URL is built so the location click can later open the detail
            // screen with the same point that was drawn.
            this.longitude = longitude;
            this.latitude = latitude;

            String url = "http://restapi.amap.com/v3/staticmap?location=" + longitude + "," + latitude +
                    "&zoom=15&size=" + width + "*" + height + "&key=" + locKey + "&scale=1";
            locationImage.setImageURI(Uri.parse(url));

            // The city, district and street parts are joined with no separator.
            String address = poi.cityname + poi.adname + poi.address;
            addressText.setText(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 填充标签(个性标签、兴趣标签)
     */
    private void fillTags(TagView tagView, List<String> tagList, View layoutTag) {
        // Hidden first so an empty or null list leaves the section hidden and the tag view
        // untouched.
        layoutTag.setVisibility(View.GONE);
        List<TagView.Tag> tags = new ArrayList<>();
        if (tagList != null && !tagList.isEmpty()) {
            layoutTag.setVisibility(View.VISIBLE);
            String[] colors = getResources().getStringArray(R.array.tag_colors);
            List<Integer> colorIndexs = new ArrayList<>();
            for (int i = 0; i < tagList.size(); i++) {
                String text = tagList.get(i);
                int min = 0;
                int max = colors.length - 1;
                // nextInt(max + 1) already returns 0..max. The modulo with min 0 keeps it
                // unchanged: with five colours, max is 4 and both steps give 0..4. Each tag picks
                // its colour on its own, so two tags may share a colour.
                int rand = new Random().nextInt(max + 1);
                rand = rand % (max - min + 1) + min;
                colorIndexs.add(rand);

                // Colour strings from the resource array must be in a format Color.parseColor
                // accepts, or the call throws.
                TagView.Tag tag = new TagView.Tag(text, Color.parseColor(colors[rand]));
                tags.add(tag);
            }

            tagView.setTags(tags, "  ");
        }
    }

    /**
     * Registers this activity as the single handler; onClick tells the sources apart by view id,
     * and the grid goes to onItemClick.
     */
    private void bindListeners() {
        sendMsgButton.setOnClickListener(this);
        supportButton.setOnClickListener(this);
        seeWechatButton.setOnClickListener(this);
        seeQqButton.setOnClickListener(this);
        seePhoneButton.setOnClickListener(this);
        pictureGrid.setOnItemClickListener(this);
        headPortrait.setOnClickListener(this);
        sendFlowerButton.setOnClickListener(this);
        datingButton.setOnClickListener(this);
        locationImage.setOnClickListener(this);
    }

    /**
     * Without a valid id only a toast is shown and no request is made. Otherwise the loading
     * dialog stays up until ProfileLoadListener dismisses it on success or failure.
     */
    private void loadProfile() {
        userId = getIntent().getIntExtra("user_id", -1);
        if (userId == -1) {
            ToastUtil.showToast(R.string.user_id_error);
        } else {
            LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_load_data);
            new ProfileLoadListener().fetchUserInfo(userId);
        }
    }

    /**
     * 显示举报对话框
     */
    private void showReportDialog() {
        // The list is single-choice with the first reason preselected and no item listener, so the
        // choice is read back only when OK is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.report_abuse);

        String[] items = getResources().getStringArray(R.array.report_abuse);
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.item_single_choice, items);
        builder.setSingleChoiceItems(adapter, 0, null);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView listView = ((AlertDialog) dialog).getListView();
                // getCheckedItemPosition gives the row the user left selected, which is the first
                // row if they changed nothing; that row's text is sent as the report content.
                String content = (String) listView.getAdapter().getItem(listView.getCheckedItemPosition());

                // As in onClick, nothing is sent before the profile has loaded or after a failed load.
                if (user != null) {
                    new ReportListener().submitReport(user.uid, content);
                }
            }
        });

        builder.show();
    }

    /**
     * Confirmation step before blacklisting. Cancel only dismisses, and OK sends the request only
     * when a profile has loaded.
     */
    private void showBlacklistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.black_people);
        builder.setMessage(R.string.black_people_tips);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (user != null) {
                    new BlacklistListener().addToBlacklist(user.uid);
                }
            }
        });

        builder.show();
    }

    /***
     * 显示贝蛋余额不足充值对话框
     */
    private void showBeansCoinDialog(){
        // Reads user.avatarUrl and user.nickname without a null check. It is reached only from
        // onClick, which already requires user to be set. Any failure while inflating or showing
        // is caught and printed.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_voip_beans_coin_recharge, null);
            SimpleDraweeView avatarImage = (SimpleDraweeView) rootView.findViewById(R.id.avatar);
            TextView nickNameText = (TextView) rootView.findViewById(R.id.nickname);
            FancyButton cancelBtn = (FancyButton) rootView.findViewById(R.id.cancel);
            FancyButton buyBtn = (FancyButton) rootView.findViewById(R.id.buy);
            TextView contentTipsText = (TextView) rootView.findViewById(R.id.content_tips);
            TextView beansCoinNumText = (TextView) rootView.findViewById(R.id.beans_coin_num);
            contentTipsText.setText(R.string.see_social_no_beans_coin_content_tips);
            beansCoinNumText.setText(R.string.see_social_beans_coin_num);

            avatarImage.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(user.avatarUrl)));
            nickNameText.setText(user.nickname);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog field is assigned before show(), so it already holds this dialog
                    // by the time a button can be clicked.
                    dialog.dismiss();
                }
            });
            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the bean-coin screen first, then closes the dialog so it does not
                    // remain behind the new screen.
                    Intent intent = new Intent(ProfileActivity.this, MyBeansCoinActivity.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setView(rootView);
            dialog = builder.create();
            // The window background is fully transparent, so only the inflated layout's own background
            // shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 显示会员提示对话框
     */
    private void showMemberDialog(){
        // Shown to non-members who tap a contact button. OK dismisses the dialog and opens the
        // member centre.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.no_member_socially_tips);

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
                Intent intent = new Intent(ProfileActivity.this, MemberCenterActivity.class);
                startActivity(intent);
            }
        });

        builder.show();
    }

    /**
     * Copies the loaded user into the views; it reads the user field, so the field must be set
     * first. The whole body sits in one try block. An exception at any step stops the rest, which
     * is only printed, and later views keep their layout state.
     */
    private void fillProfile() {
        try {
            //加载头像
            headPortrait.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(user.avatarUrl)));
            //加载背景图
            if (!TextUtils.isEmpty(user.frontCover)) {
                backdropImage.setImageURI(Uri.parse(ImageUrls.getOssWebpUrl(user.frontCover)));
            }

            //家乡
            if (!TextUtils.isEmpty(user.province) && !TextUtils.isEmpty(user.city)) {
                // When province and city are the same string, the city is shown once; otherwise
                // the two are joined, e.g. "广东" + "深圳" becomes "广东深圳". If either is empty, the
                // hometown text is left as it is.
                if (user.province.equals(user.city)) {
                    hometownText.setText(user.city);
                } else {
                    hometownText.setText(user.province + user.city);
                }
            }

            //是否已关注
            if (user.isFollow) {
                supportButton.setText(getResources().getString(R.string.cancle_support));
            } else {
                supportButton.setText(getResources().getString(R.string.support));
            }

            // The contact section disappears only when all three channels are empty. Each
            // see-button is switched on just for a channel that has a value, while the numbers
            // themselves are filled in below regardless.
            if (TextUtils.isEmpty(user.wechat) && TextUtils.isEmpty(user.qq) && TextUtils.isEmpty(user.phone)) {
                contactDetailsLayout.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(user.wechat)) {
                seeWechatButton.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(user.qq)) {
                seeQqButton.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(user.phone)) {
                seePhoneButton.setVisibility(View.VISIBLE);
            }

            userIdText.setText(String.valueOf(user.uid));
            nicknameText.setText(user.nickname);
            jobText.setText(user.jobs);
            emotionStatusText.setText(user.emotionStatus);
            eduLevelText.setText(user.eduLevel);
            signatureText.setText(user.signature);
            wechatNumberText.setText(user.wechat);
            qqNumberText.setText(user.qq);
            phoneNumberText.setText(user.phone);
            barNicknameText.setText(user.nickname);

            int res = 0;
            if (user.isOnline) {
                onlineStatusText.setText("在线");
                res = R.drawable.shape_online_point;
            } else {
                onlineStatusText.setText("离线");
                res = R.drawable.shape_offline_point;
            }

            // From LOLLIPOP_MR1 on, the two-argument getDrawable is used with a null theme; older
            // versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                onlineStatusText.setCompoundDrawablesWithIntrinsicBounds(AppConfig.getContext().getResources().getDrawable(res, null), null, null, null);
            } else {
                onlineStatusText.setCompoundDrawablesWithIntrinsicBounds(AppConfig.getContext().getResources().getDrawable(res), null, null, null);
            }

            fillTags(personalityTagView, user.personalityTag, myTagLayout);
            fillTags(interestTagView, user.interestTag, interestTagLayout);

            if (user.pictures == null || user.pictures.size() == 0) {
                picturesLayout.setVisibility(View.GONE);
            } else {
                // The count shown is capped at 8, e.g. 12 pictures display as 8. The adapter still
                // receives the full list.
                pictureNumText.setText(String.format(getString(R.string.picture_num_format), (user.pictures != null ? (user.pictures.size() <= 8 ? user.pictures.size() : 8) : 0)));
                pictureAdapter = new ProfilePictureAdapter(this, user.pictures, false);
                pictureGrid.setAdapter(pictureAdapter);
            }

            if (user.isMember) {
                vipTagText.setVisibility(View.VISIBLE);
            }else{
                vipTagText.setVisibility(View.GONE);
            }

            //查看位置
            if (AppConfig.getUser().longitude == 0 || AppConfig.getUser().latitude == 0) {
                addressLayout.setVisibility(View.GONE);
            } else if (user.distance > 0 && user.isSameCity) {
                addressLayout.setVisibility(View.VISIBLE);

                //根据距离以及方位角计算几何中心点的经纬度
                LatLng offsetLatLng = computeOffsetLatLng();
                new LocationLoadListener().searchNearby(offsetLatLng.longitude, offsetLatLng.latitude);
            } else {
                addressLayout.setVisibility(View.GONE);
            }

            // The dating button appears only for a same-city user whose sex differs from the
            // viewer's.
            if (user.isSameCity && user.sex != AppConfig.getUser().sex) {
                datingButton.setVisibility(View.VISIBLE);
            } else {
                datingButton.setVisibility(View.GONE);
            }

            // A visit is recorded only when both conditions on the viewer hold; a visit is
            // recorded each time this method completes up to here.
            if(AppConfig.getUser().uid != 8000 && AppConfig.getUser().UType == 0){
                //添加来访问记录
                new VisitorAdd().addVisitor(user.uid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 根据距离以及方位角计算几何中心点的经纬度
     */
    private LatLng computeOffsetLatLng() {
        double myLongitude = AppConfig.getUser().longitude;
        double myLatitude = AppConfig.getUser().latitude;

        double matchLongitude = myLongitude;
        double matchLatitude = myLatitude;

        double latDegreeLength = 1.1119494;//纬度一度对应的距离 单位十万米
        double lngDegreeLength = 1.0269889;//经度一度对应的距离 单位十万米
        double lngOffset = user.distance / lngDegreeLength / 100000;//经度偏移量 单位度
        double latOffset = user.distance / latDegreeLength / 100000;//纬度偏移量 单位度
        if (user.offsetDirection == 0) {
            //北 经度不变，纬度加
            matchLatitude = matchLatitude + latOffset;
        } else if (user.offsetDirection == 1) {
            //东北，经度加，纬度加
            matchLongitude = matchLongitude + lngOffset;
            // Diagonal directions move the full longitude offset but only half the latitude
            // offset; in the 1000 example that is +0.0097372 longitude and +0.0044966 latitude.
            matchLatitude = matchLatitude + latOffset / 2;
        } else if (user.offsetDirection == 2) {
            //东，经度加，纬度不变
            matchLongitude = matchLongitude + lngOffset;
        } else if (user.offsetDirection == 3) {
            //东南，经度加，纬度减
            matchLongitude = matchLongitude + lngOffset;
            matchLatitude = matchLatitude - latOffset / 2;
        } else if (user.offsetDirection == 4) {
            //南，经度不变，纬度减
            matchLatitude = matchLatitude - latOffset;
        } else if (user.offsetDirection == 5) {
            //西南，经度减，纬度减
            matchLongitude = matchLongitude - lngOffset;
            matchLatitude = matchLatitude - latOffset / 2;
        } else if (user.offsetDirection == 6) {
            //西，经度减，纬度不变
            matchLongitude = matchLongitude - lngOffset;
        } else if (user.offsetDirection == 7) {
            //西北，经度减，纬度加
            matchLongitude = matchLongitude - lngOffset;
            matchLatitude = matchLatitude + latOffset / 2;
        } else {
            // Any code outside 0 to 7 is treated like north.
            matchLatitude = matchLatitude + latOffset;
        }

        // The AMap LatLng constructor takes latitude first, so the order is reversed here relative
        // to the local variables.
        return new LatLng(matchLatitude, matchLongitude);
    }

    @Override
    public void onClick(View v) {
        // Every button is inert until the profile has loaded, and one Intent is filled differently
        // by each branch.
        if (user != null) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.head_portrait: {
                    // Asks ImageUrls for the avatar URL of type 1 and hands it to the photo
                    // viewer.
                    String imageUrl = ImageUrls.getOssImageUrlByType(user.avatarUrl, 1);
                    intent.setClass(this, PhotoViewActivity.class);
                    intent.putExtra("image_url", imageUrl);
                    startActivity(intent);
                }
                break;

                case R.id.location_img: {
                    // Both coordinates must be nonzero, which holds only after showLocation has
                    // parsed a place successfully.
                    if(latitude != 0 && longitude != 0){
                        intent.setClass(this, LocationDetailActivity.class);
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        startActivity(intent);
                    }
                }
                break;

                case R.id.send_flower: {
                    intent.setClass(this, FlowerShopActivity.class);
                    // The whole User object goes along as an extra, so the flower shop gets the
                    // profile without fetching it again.
                    intent.putExtra("user", user);
                    startActivity(intent);
                }
                break;

                case R.id.dating: {
                    intent.setClass(this, DatingApplyActivity.class);
                    intent.putExtra("user_id", user.uid);
                    startActivity(intent);
                }
                break;

                case R.id.send_msg: {
                    intent.setClass(this, ChatActivity.class);
                    intent.putExtra("user_id", user.uid);
                    intent.putExtra("nickname", user.nickname);
                    intent.putExtra("face_url", user.avatarUrl);
                    startActivity(intent);
                }
                break;

                case R.id.support:
                    // The same request serves both follow and unfollow; FollowListener flips the
                    // local flag and the button text only when the server reports success.
                    new FollowListener().addFollow(user.uid);
                    break;

                case R.id.see_wechat:
                case R.id.see_qq:
                case R.id.see_phone: {
                    // A dialog is shown only when channelStatus is 0 or the stored version code
                    // differs from the running app's. In that case members get the bean-coin
                    // recharge dialog and non-members the membership prompt; otherwise the tap
                    // does nothing here.
                    if(AppConfig.getUser().channelStatus == 0 || AppConfig.getUser().latestVCode != AppConfig.getVersionCode()){
                        if(AppConfig.getUser().isMember){
                            showBeansCoinDialog();
                        }else{
                            showMemberDialog();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        //显示toolbar图标
        Toolbar mToolbar = initToolbar();
        // initToolbar may return null, and the up icon is set only when a toolbar exists.
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        bindViews();
        bindListeners();
        loadProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_menu, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            List<String> picturesList = new ArrayList<>();
            if (user.pictures != null && user.pictures.size() > 0) {
                for (Picture picture : user.pictures) {
                    picturesList.add(ImageUrls.getOssWebpUrl(picture.path));
                }
            }
            if (picturesList.size() > 0) {
                Intent intent = new Intent();
                intent.setClass(ProfileActivity.this, PhotoViewPagerActivity.class);
                intent.putExtra("position", position);
                // The cast holds because the list was created as an ArrayList just above.
                intent.putStringArrayListExtra("picture_urls", (ArrayList<String>) picturesList);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Report and blacklist open their confirmation dialogs; every item, handled or not, still
        // goes to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case R.id.report:
                showReportDialog();
                break;
            case R.id.black:
                showBlacklistDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the result of the user-info request started in loadProfile.
     */
    class ProfileLoadListener extends UserInfoFetcher {
        @Override
        public void onSuccess(User user) {
            // The loading dialog is dismissed on both paths. A null user on success leaves the
            // content hidden and shows no message.
            LoadingDialog.getInstance(ProfileActivity.this).dismiss();
            if (user != null) {
                mainContent.setVisibility(View.VISIBLE);
                // Stored before fillProfile because that method and all click handlers read the
                // field.
                ProfileActivity.this.user = user;
                fillProfile();
            }
        }

        @Override
        public void onFailure(String error) {
            LoadingDialog.getInstance(ProfileActivity.this).dismiss();
            ToastUtil.showToast(error);
        }
    }

    /**
     * Receives the nearby-place search started from fillProfile.
     */
    class LocationLoadListener extends PoiSearcher {

        @Override
        public void onSuccess(List<AMapPoi> locPois) {
            if (locPois != null && locPois.size() > 0) {
                // Only the first place is used, to draw the map and the address.
                showLocation(locPois.get(0));
            } else {
                addressLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(String error) {
            // A failed search hides the row that fillProfile had already made visible.
            addressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the result of the follow request sent from the support button.
     */
    class FollowListener extends FollowAddApi {
        @Override
        public void onSuccess(Integer followId) {
            // The returned id is ignored; success just flips the local state, and the text and
            // toast follow the new value.
            user.isFollow = !user.isFollow;
            if (user.isFollow) {
                supportButton.setText(getResources().getString(R.string.cancle_support));
                ToastUtil.showToast(R.string.follow_success);
            } else {
                supportButton.setText(getResources().getString(R.string.support));
                ToastUtil.showToast(R.string.follow_cancle);
            }
        }

        @Override
        public void onFailure(String error) {
            ToastUtil.showToast(error);
        }
    }

    /**
     * Only a toast reports the outcome; the profile stays open after blacklisting.
     */
    class BlacklistListener extends BlacklistAdd {
        @Override
        public void onSuccess(Integer id) {
            ToastUtil.showToast(R.string.add_blacklist_success);
        }

        @Override
        public void onFailure(String error) {
            ToastUtil.showToast(error);
        }
    }

    /**
     * Success and failure both end in a toast, and the dialog has already closed when OK was
     * pressed.
     */
    class ReportListener extends ReportApi {
        @Override
        public void onSuccess(Integer id) {
            ToastUtil.showToast(R.string.report_success);
        }

        @Override
        public void onFailure(String error) {
            ToastUtil.showToast(error);
        }
    }
}
