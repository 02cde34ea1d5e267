/*
 * Shows a swipeable stack of users passed in the intent extra "users" and lets the user like, skip
 * or open each profile. The buttons call the stack's swipe methods, and the stack reports back
 * through CardSwitchListener. That listener tracks the current card, sends a like on a right swipe
 * and shows each side's guide popup once, remembered in preferences. Every swipe also checks how
 * many cards remain and may start a fetch through UserLoadCallback. The callback shares the
 * loading flag and retry count with the activity, so only one fetch chain runs at a time.
 */
package com.calnelin.miyuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.LoveAdd;
import com.calnelin.miyuan.api.UserMatchApi;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.ui.widget.card.SlideStackView;

import java.util.List;

public class SlideCardActivity extends BaseActivity implements View.OnClickListener {
    private SlideStackView cardStack;
    private Button leftButton;
    private Button midButton;
    private Button rightButton;

    private List<User> users;
    /**
     * Index of the card on top, set by onCardChanged. The mid button and card taps open this
     * user's profile.
     */
    private int currentPosition;

    /**
     * True from the start of a fetch until it succeeds or gives up, so swipes during a fetch start
     * no new one.
     */
    private boolean loading = false;
    /**
     * Number of consecutive empty or failed fetches; only a non-empty result resets it.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_card);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        findViews();
        setListeners();
        loadUsers();
    }

    private void findViews() {
        leftButton = (Button) findViewById(R.id.card_left_btn);
        midButton = (Button) findViewById(R.id.card_mid_btn);
        rightButton = (Button) findViewById(R.id.card_right_btn);
        cardStack = (SlideStackView) findViewById(R.id.slide_stack_view);
    }

    // Fetches more users once ten or fewer cards remain after the given position
    private void loadMoreIfNeeded(int position) {
        if (!loading) {
            // Example: with 30 users, a swipe at position 19 leaves 30 - 20 = 10 cards, so a fetch
            // starts. At position 18, eleven remain and nothing happens.
            int remaining = users.size() - (position + 1);
            if (remaining <= 10) {
                loading = true;
                new UserLoadCallback().fetchMatchedUsers();
            }
        }
    }

    private void showGuide(final int guideImageRes, final int buttonDescRes, final int guideDescRes) {
        // Posting delays the popup until the root view is attached, since a PopupWindow cannot be
        // shown without a window token.
        findViewById(R.id.root_lay).post(new Runnable() {
            @Override
            public void run() {
                View view = getLayoutInflater().inflate(R.layout.popwindow_match_guide, null);
                ImageView image = (ImageView) view.findViewById(R.id.guide_image);
                image.setImageResource(guideImageRes);
                TextView buttonDesc = (TextView) view.findViewById(R.id.button_desc);
                buttonDesc.setText(buttonDescRes);
                TextView guideDesc = (TextView) view.findViewById(R.id.guide_desc);
                guideDesc.setText(guideDescRes);
                // The window is focusable and full-screen, so it takes all touches; a tap on its
                // content dismisses it.
                final PopupWindow window = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, true);
                window.setTouchable(true);
                window.setOutsideTouchable(true);
                window.showAtLocation((View) findViewById(R.id.root_lay), Gravity.CENTER, 0, 0);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        window.dismiss();
                    }
                });
            }
        });
    }

    private void setListeners() {
        leftButton.setOnClickListener(this);
        midButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        cardStack.setCardSwitchListener(new SlideStackView.CardSwitchListener() {
            @Override
            public void onCardChanged(int position) {
                currentPosition = position;
            }

            @Override
            public void onCardSwiped(int position, int direction) {
                try {
                    // The remaining-card check runs before the direction test, so every swipe,
                    // including direction -1, can trigger a fetch.
                    loadMoreIfNeeded(position);
                    if (direction == -1 || position < 0) {
                        return;
                    } else if (direction == 1) {
                        new LoveAdd().addLove(users.get(position).uid);
                        // The flag is stored as soon as the popup is requested, so each guide
                        // appears only while its flag is unset.
                        if (!PreferenceHelper.isCardSlideRightTips(SlideCardActivity.this)) {
                            showGuide(R.mipmap.ic_like_guide, R.string.right_button_desc, R.string.right_guide_desc);
                            PreferenceHelper.setCardSlideRightTips(SlideCardActivity.this, true);
                        }
                    } else {
                        if (!PreferenceHelper.isCardSlideLeftTips(SlideCardActivity.this)) {
                            showGuide(R.mipmap.ic_dislike_guide, R.string.left_button_desc, R.string.left_guide_desc);
                            PreferenceHelper.setCardSlideLeftTips(SlideCardActivity.this, true);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from the list access or the like request are printed and
                    // swallowed, so a failure here does not end the activity.
                    e.printStackTrace();
                }
            }

            @Override
            public void onCardClicked(View cardView, int position) {
                Intent intent = new Intent();
                intent.setClass(SlideCardActivity.this, ProfileActivity.class);
                intent.putExtra("user_id", users.get(currentPosition).uid);
                startActivity(intent);
            }
        });
    }

    private void loadUsers() {
        // Unchecked cast of the serialized list. When the extra is missing or empty, the stack is
        // never filled.
        users = (List<User>) getIntent().getSerializableExtra("users");
        if (users != null && users.size() > 0) {
            cardStack.setUsers(users);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the mid button uses this intent.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.card_left_btn:
                cardStack.swipeLeft();
                break;
            case R.id.card_mid_btn:
                intent.setClass(SlideCardActivity.this, ProfileActivity.class);
                intent.putExtra("user_id", users.get(currentPosition).uid);
                startActivity(intent);
                break;
            case R.id.card_right_btn:
                cardStack.swipeRight();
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


    // Retries an empty or failed fetch up to three times before giving up
    class UserLoadCallback extends UserMatchApi {
        @Override
        public void onSuccess(List<User> userList) {
            if (userList != null && userList.size() > 0) {
                // New users go to the stack, the fetch chain ends here and the retry count starts
                // over.
                cardStack.appendUsers(userList);
                retryCount = 0;
                loading = false;
            } else {
                if (retryCount < 3) {
                    // Each retry uses a new callback, and loading stays true throughout. Example:
                    // starting from 0, three empty or failed answers raise the count to 3 and the
                    // fourth clears loading, so a chain makes at most four requests.
                    new UserLoadCallback().fetchMatchedUsers();
                    retryCount++;
                } else {
                    loading = false;
                }
            }
        }

        @Override
        public void onFailure(String message) {
            // A failure follows the same rule as an empty answer and uses up one of the three
            // retries.
            if (retryCount < 3) {
                new UserLoadCallback().fetchMatchedUsers();
                retryCount++;
            } else {
                loading = false;
            }
        }
    }
}
