/*
 * Shows one user as a profile card with a large square photo, four smaller square photos, and text
 * rows for nickname, distance, signature, age, gender and zodiac sign. The constructor inflates
 * the layout. initViews then looks up the child views and sizes the photo slots from the screen
 * width. setData fills all of them from a User.
 */
package com.calnelin.miyuan.ui.widget.card;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.AstroSignUtil;
import com.calnelin.miyuan.preference.DateUtil;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.model.User;

import java.util.Calendar;
import java.util.Date;

/**
 *  滑动卡片视图
 */
public class SlideCardView extends LinearLayout {

    private SimpleDraweeView avatar0;

    private SimpleDraweeView avatar1;

    private SimpleDraweeView avatar2;

    private SimpleDraweeView avatar3;

    private SimpleDraweeView avatar4;

    private TextView nickname;

    private TextView distance;

    private TextView signature;

    private TextView genderTag;

    private TextView astro;

    private RelativeLayout avatarContainer;

    private Context context;

    /**
     * Side of the large photo in pixels, set once in initViews and reused by setData so the
     * requested image matches the slot size.
     */
    private int avatarSize;

    /**
     * Side of each small photo, (avatarSize - 6dp) / 2, so two small photos plus a 6dp gap equal
     * one avatarSize.
     */
    private int smallAvatarSize;

    private LinearLayout content;

    public SlideCardView(Context context) {
        this(context, null);
    }

    public SlideCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_slidecard, this);
        // Stored before initViews, which reads this field to compute sizes; inflate must also run
        // first so findViewById finds the children.
        this.context = context;
        initViews();
    }

    private void initViews() {
        avatarContainer = (RelativeLayout) findViewById(R.id.avatar_container);
        avatar0 = (SimpleDraweeView) findViewById(R.id.avatar_image0);
        avatar1 = (SimpleDraweeView) findViewById(R.id.avatar_image1);
        avatar2 = (SimpleDraweeView) findViewById(R.id.avatar_image2);
        avatar3 = (SimpleDraweeView) findViewById(R.id.avatar_image3);
        avatar4 = (SimpleDraweeView) findViewById(R.id.avatar_image4);
        nickname = (TextView) findViewById(R.id.nickname);
        distance = (TextView) findViewById(R.id.distance);
        signature = (TextView) findViewById(R.id.signature);
        genderTag = (TextView) findViewById(R.id.gender_tag);
        astro = (TextView) findViewById(R.id.astro);
        content = (LinearLayout) findViewById(R.id.slidecard_content);

        avatarSize = calculateAvatarSize(context);
        // The casts need the container's parent in view_slidecard to be a LinearLayout and the
        // photos' parent to be a RelativeLayout, else ClassCastException; only the container's
        // height is forced.
        LinearLayout.LayoutParams layoutParams = (LayoutParams) avatarContainer.getLayoutParams();
        layoutParams.height = avatarSize;
        avatarContainer.setLayoutParams(layoutParams);
        RelativeLayout.LayoutParams mainAvatarLayoutParams = (RelativeLayout.LayoutParams) avatar0.getLayoutParams();
        mainAvatarLayoutParams.height = avatarSize;
        mainAvatarLayoutParams.width = avatarSize;
        avatar0.setLayoutParams(mainAvatarLayoutParams);

        // Example on a 1080 px screen at 3 px per dp: avatarSize is (1080 - 180 - 18) / 2 = 441,
        // so smallAvatarSize is (441 - 18) / 2 = 211 after integer division.
        smallAvatarSize = (avatarSize - DisplayUtil.dpToPx(context, 6.0F)) / 2;
        RelativeLayout.LayoutParams avatarLayoutParams1 =
                (RelativeLayout.LayoutParams) avatar1.getLayoutParams();
        avatarLayoutParams1.height = smallAvatarSize;
        avatarLayoutParams1.width = smallAvatarSize;
        avatar1.setLayoutParams(avatarLayoutParams1);


        RelativeLayout.LayoutParams avatarLayoutParams2 =
                (RelativeLayout.LayoutParams) avatar2.getLayoutParams();
        avatarLayoutParams2.height = smallAvatarSize;
        avatarLayoutParams2.width = smallAvatarSize;
        avatar2.setLayoutParams(avatarLayoutParams2);


        RelativeLayout.LayoutParams avatarLayoutParams3 =
                (RelativeLayout.LayoutParams) avatar3.getLayoutParams();
        avatarLayoutParams3.height = smallAvatarSize;
        avatarLayoutParams3.width = smallAvatarSize;
        avatar3.setLayoutParams(avatarLayoutParams3);

        RelativeLayout.LayoutParams avatarLayoutParams4 =
                (RelativeLayout.LayoutParams) avatar4.getLayoutParams();
        avatarLayoutParams4.height = smallAvatarSize;
        avatarLayoutParams4.width = smallAvatarSize;
        avatar4.setLayoutParams(avatarLayoutParams4);

    }

    /**
     * Halves the screen width left after removing 60dp and 6dp; integer division drops an odd
     * pixel.
     */
    public int calculateAvatarSize(Context context) {
        int screenWidth = DisplayUtil.getScreenWidth(context);
        return (screenWidth - DisplayUtil.dpToPx(context, 60.0F)
                - DisplayUtil.dpToPx(context, 6.0F)) / 2;
    }

    /**
     * SlideStackView attaches its click listener to this content view rather than to the whole
     * card.
     */
    public View getClickView() {
        return content;
    }

    /**
     * An empty avatarUrl leaves the large photo as it was.
     */
    public void setData(User user) {
        if (!TextUtils.isEmpty(user.avatarUrl)) {
            // Requests the image through ImageUrls at the slot's own pixel size before passing the
            // URI to the drawee view.
            String ossAvatar = ImageUrls.getOssResizedUrl(user.avatarUrl, avatarSize, avatarSize);
            avatar0.setImageURI(Uri.parse(ossAvatar));

        }

        if (user.pictures != null && user.pictures.size() > 0) {
            for (int i = 0; i < user.pictures.size(); i++) {
                String path = user.pictures.get(i).path;
                if (!TextUtils.isEmpty(path)) {
                    // Index i picks the slot: pictures 0 to 3 go to avatar1 to avatar4, later
                    // pictures are ignored, and a slot with no picture or an empty path is not
                    // changed by this call.
                    switch (i) {
                        case 0:
                            avatar1.setImageURI(Uri.parse(ImageUrls.getOssResizedUrl(path,
                                    smallAvatarSize, smallAvatarSize)));
                            break;
                        case 1:
                            avatar2.setImageURI(Uri.parse(ImageUrls.getOssResizedUrl(path,
                                    smallAvatarSize, smallAvatarSize)));
                            break;
                        case 2:
                            avatar3.setImageURI(Uri.parse(ImageUrls.getOssResizedUrl(path,
                                    smallAvatarSize, smallAvatarSize)));
                            break;
                        case 3:
                            avatar4.setImageURI(Uri.parse(ImageUrls.getOssResizedUrl(path,
                                    smallAvatarSize, smallAvatarSize)));
                            break;
                    }
                }
            }
        }

        nickname.setText(user.nickname);

        // The value is divided by 1000 and shown with two decimals, e.g. 1234 becomes 1.23km; the
        // decimal separator follows the default locale.
        distance.setText(String.format("%.2f", user.distance / 1000.) + "km");

        // A null or empty signature is passed as an empty string so the formatted text never
        // contains null.
        signature.setText(String.format(getResources()
                .getString(R.string.signature_format), (TextUtils.isEmpty(user.signature) ?
                "" : user.signature)));


        // birthday is taken as epoch milliseconds; the tag shows the number DateUtil.getAge
        // returns for that date.
        genderTag.setText(String.valueOf(DateUtil.getAge(new Date(user.birthday))));
        // sex 0 selects the woman background and female icon; every other value gets the man
        // styling.
        if (user.sex == 0) {
            genderTag.setBackgroundResource(R.drawable.gender_woman_tag_bg);
            genderTag.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.mipmap.ic_user_famale), null, null, null);
        } else {
            genderTag.setBackgroundResource(R.drawable.gender_man_tag_bg);
            genderTag.setCompoundDrawablesWithIntrinsicBounds(
                    getResources().getDrawable(R.mipmap.ic_user_male), null, null, null);
        }
        // Calendar.MONTH is zero-based, hence the + 1; the birthday is read in the default time
        // zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(user.birthday));
        String zodiac = AstroSignUtil.getZodiac(calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
        astro.setText(zodiac);
    }

}
