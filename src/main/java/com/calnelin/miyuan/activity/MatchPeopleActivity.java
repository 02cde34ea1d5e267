/*
 * Runs the matching screen. It shows the current user's avatar, scales it in after 500 ms, starts
 * ripple animations, and at the same moment requests matched users. An empty or failed result is
 * retried up to three times; after that the screen closes with a toast. A non-empty result opens
 * SlideCardActivity with the users. Both opening that screen and closing are delayed until at
 * least 3.5 s have passed since startTime, so the animation always plays for a minimum time.
 * startTime and retryCount are shared between the animation code, the handler callbacks and
 * finish.
 */
package com.calnelin.miyuan.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.UserMatchApi;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.ui.widget.RippleBackground;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MatchPeopleActivity extends BaseActivity {
    private RippleBackground ripplePoint1;
    private RippleBackground ripplePoint2;
    private RippleBackground ripplePoint3;
    private RippleBackground ripplePhoto;
    private SimpleDraweeView avatar;

    /**
     * 动画最小显示的时候
     */
    private final int minDisplayMillis = 3500;

    /**
     * Set when the match request is sent in startEntranceAnimation; goToSlideCards and finish
     * measure elapsed time from it.
     */
    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_people);

        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        initViews();
        // Loads the avatar and schedules the entrance animation, which in turn sends the match
        // request.
        loadAvatar();
    }

    private void initViews() {
        ripplePoint2 = (RippleBackground) findViewById(R.id.match_people_point2_rl);
        ripplePoint1 = (RippleBackground) findViewById(R.id.match_people_point1_rl);
        ripplePoint3 = (RippleBackground) findViewById(R.id.match_people_point3_rl);
        ripplePhoto = (RippleBackground) findViewById(R.id.match_people_photo_rl);
        avatar = (SimpleDraweeView) findViewById(R.id.head_portrait);
    }

    /**
     * Delays the move to the card screen by the rest of the 3.5 s. If more than 3500 ms have
     * already passed, the delay is negative, which Handler treats as zero.
     */
    private void goToSlideCards(final List<User> users) {
        // 3.5秒后显示
        long spendTime = System.currentTimeMillis() - startTime;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRipples();

                Intent intent = new Intent(MatchPeopleActivity.this, SlideCardActivity.class);
                // The cast requires the runtime list to be Serializable so it can travel as the
                // "users" extra.
                intent.putExtra("users", (Serializable) users);
                startActivity(intent);
                // This calls the overridden finish below, which posts a second delayed close; at
                // this point the remaining delay is zero or negative.
                finish();
            }
        }, minDisplayMillis - spendTime);
    }

    private void loadAvatar() {
        // The avatar URL comes from the logged-in user in AppConfig and is passed through the OSS
        // image URL helper.
        avatar.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(AppConfig.getUser().avatarUrl)));

        // Waits 500 ms after setting the image before starting the entrance animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startEntranceAnimation();
            }
        }, 500);
    }

    /**
     * Shared by all MatchResultHandler instances and counts retries after the first request, so at
     * most four requests are made in total.
     */
    private int retryCount = 0;
    class MatchResultHandler extends UserMatchApi {
        @Override
        public void onFailure(String errorMessage) {
            // A failed request is repeated like an empty result, using the same counter.
            if (retryCount < 3) {
                new MatchResultHandler().fetchMatchedUsers();
                retryCount++;
            } else {
                ToastUtil.showToast(errorMessage);
                MatchPeopleActivity.this.finish();
            }
        }

        @Override
        public void onSuccess(List<User> users) {
            // A null or empty user list counts as no match and uses the same three retries as a
            // failure.
            if (users == null || users.size() == 0) {
                // 自动重试3次
                if (retryCount < 3) {
                    new MatchResultHandler().fetchMatchedUsers();
                    retryCount++;
                } else {
                    ToastUtil.showToast(R.string.no_result);
                    MatchPeopleActivity.this.finish();
                }
            } else {
                goToSlideCards(users);
            }
        }
    }

    /**
     * 停止动画
     */
    private void stopRipples() {
        ripplePoint2.stopRipple();
        ripplePoint1.stopRipple();
        ripplePoint3.stopRipple();
        ripplePhoto.stopRipple();
    }

    /**
     * 执行动画
     */
    private void startEntranceAnimation() {
        // The avatar scales from 0 to 1.2 and back to 1 on both axes over 500 ms.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        List<Animator> animatorList = new ArrayList<>();
        animatorList.add(ObjectAnimator.ofFloat(avatar, "ScaleX", 0f, 1.2f, 1f));
        animatorList.add(ObjectAnimator.ofFloat(avatar, "ScaleY", 0f, 1.2f, 1f));
        animatorSet.playTogether(animatorList);
        // The avatar is made visible just before it scales up from 0, so it does not appear at
        // full size first.
        avatar.setVisibility(View.VISIBLE);
        animatorSet.start();
        // The ripples start only after the scale-in ends; the listener is added right after start,
        // before the 500 ms animation can finish.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ripplePoint2.startRipple();
                ripplePoint1.startRipple();
                ripplePoint3.startRipple();
                ripplePhoto.startRipple();
            }
        });

        // The timer starts together with the request, so the minimum display time includes the
        // network wait.
        startTime = System.currentTimeMillis();
        new MatchResultHandler().fetchMatchedUsers();
    }

    /**
     * Every close goes through this delay, including the failure paths and goToSlideCards. The
     * ripples are stopped and the real finish runs only after 3.5 s since startTime.
     */
    @Override
    public void finish() {
        // 3.5秒后消失
        long spendTime = System.currentTimeMillis() - startTime;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRipples();
                MatchPeopleActivity.super.finish();
            }
        }, minDisplayMillis - spendTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }
}
