/*
 * Edits the current user's profile. It fills the inputs from AppConfig's user and keeps the
 * birthday as milliseconds in a field that the date picker updates. On submit, only the nickname
 * is required; the trimmed texts, the birthday and the split tag lists go to UpdateCallback. On
 * success the callback writes the same input values back into the user and notifies UserNotifier
 * before it closes; on failure the edits stay on screen.
 */
package com.calnelin.miyuan.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.UserInfoUpdater;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.event.UserNotifier;
import com.calnelin.miyuan.fragment.DatePickerFragment;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.preference.DateUtil;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 编辑个人资料。Tags are typed as one comma-separated line each. Avatar and email are sent back
 * unchanged; on success the current user takes the new values and UserNotifier tells the profile
 * screens.
 */
public class SettingPersonalInfoActivity extends BaseActivity implements View.OnClickListener,
        DatePickerFragment.DateSelectedListener {
    private EditText nicknameInput;
    private TextView birthdayView;
    private EditText provinceInput;
    private EditText cityInput;
    private EditText jobInput;
    private EditText emotionStatusInput;
    private EditText eduLevelInput;
    private EditText signatureInput;
    private EditText wechatInput;
    private EditText qqInput;
    private EditText personalityTagInput;
    private EditText interestTagInput;

    /**
     * Epoch milliseconds; 0 means no birthday is set, and the text view is then left as the layout
     * has it.
     */
    private long birthday;

    private void initViews() {
        nicknameInput = (EditText) findViewById(R.id.nickname);
        birthdayView = (TextView) findViewById(R.id.birthday);
        provinceInput = (EditText) findViewById(R.id.province);
        cityInput = (EditText) findViewById(R.id.city);
        jobInput = (EditText) findViewById(R.id.job);
        emotionStatusInput = (EditText) findViewById(R.id.emotion_status);
        eduLevelInput = (EditText) findViewById(R.id.edu_level);
        signatureInput = (EditText) findViewById(R.id.signature);
        wechatInput = (EditText) findViewById(R.id.wechat_number);
        qqInput = (EditText) findViewById(R.id.qq_number);
        personalityTagInput = (EditText) findViewById(R.id.personality_tag);
        interestTagInput = (EditText) findViewById(R.id.interest_tag);
        birthdayView.setOnClickListener(this);
        ((FancyButton) findViewById(R.id.submit)).setOnClickListener(this);
    }

    /**
     * Copies every editable field from the current user into the inputs; the tag lists are joined
     * into single lines.
     */
    private void showUserInfo() {
        User user = AppConfig.getUser();
        nicknameInput.setText(user.nickname);
        birthday = user.birthday;
        if (birthday != 0) {
            birthdayView.setText(DateUtil.formatDate(new Date(birthday), DateUtil.dateFormat));
        }
        provinceInput.setText(user.province);
        cityInput.setText(user.city);
        jobInput.setText(user.jobs);
        emotionStatusInput.setText(user.emotionStatus);
        eduLevelInput.setText(user.eduLevel);
        signatureInput.setText(user.signature);
        wechatInput.setText(user.wechat);
        qqInput.setText(user.qq);
        personalityTagInput.setText(joinTags(user.personalityTag));
        interestTagInput.setText(joinTags(user.interestTag));
    }

    /**
     * A null list gives an empty line. Example: [music, books] becomes "music,books".
     */
    private static String joinTags(List<String> tags) {
        return tags == null ? "" : TextUtils.join(",", tags);
    }

    /**
     * Splits on an ASCII comma or a full-width comma, trims each piece and drops empty ones.
     * Example: "music， books,,travel " gives [music, books, travel].
     */
    private static List<String> splitTags(EditText input) {
        List<String> tags = new ArrayList<>();
        for (String tag : input.getText().toString().split("[,，]")) {
            if (!TextUtils.isEmpty(tag.trim())) {
                tags.add(tag.trim());
            }
        }
        return tags;
    }

    /**
     * Trimmed text of an input; both the submit request and the success handler read values
     * through it.
     */
    private static String text(EditText input) {
        return input.getText().toString().trim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_personal_info);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        initViews();
        // The views must be found before the user's values are written into them.
        showUserInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.birthday:
                // The picker receives the date text now shown, which is empty when no birthday has
                // been set.
                DatePickerFragment.newInstance(birthdayView.getText().toString())
                        .show(getSupportFragmentManager(), "date_picker");
                break;
            case R.id.submit:
                hideSoftKeyboard();
                // Only the nickname is checked; every other field may be sent empty.
                if (TextUtils.isEmpty(text(nicknameInput))) {
                    ToastUtil.showToast(R.string.input_nickname_tips);
                } else {
                    LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_submit_data);
                    // The avatar URL and email come straight from the current user, so this form
                    // never changes them.
                    new UpdateCallback().submitUserInfo(text(nicknameInput), birthday,
                            AppConfig.getUser().avatarUrl, AppConfig.getUser().email, text(provinceInput),
                            text(cityInput), text(signatureInput), text(qqInput), text(wechatInput),
                            text(emotionStatusInput), text(eduLevelInput), text(jobInput),
                            splitTags(personalityTagInput), splitTags(interestTagInput));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSelected(DialogFragment dialog, Calendar calendar) {
        // The chosen date is only stored here; it reaches the server when the form is submitted.
        birthday = calendar.getTimeInMillis();
        birthdayView.setText(DateUtil.formatDate(calendar.getTime(), DateUtil.dateFormat));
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

    class UpdateCallback extends UserInfoUpdater {
        @Override
        public void onSuccess(Boolean result) {
            LoadingDialog.getInstance(SettingPersonalInfoActivity.this).dismiss();
            // The user's fields are read again from the inputs and the tags are split again, so
            // the stored values come from the same helpers that built the request.
            User user = AppConfig.getUser();
            user.nickname = text(nicknameInput);
            user.birthday = birthday;
            user.province = text(provinceInput);
            user.city = text(cityInput);
            user.jobs = text(jobInput);
            user.emotionStatus = text(emotionStatusInput);
            user.eduLevel = text(eduLevelInput);
            user.signature = text(signatureInput);
            user.wechat = text(wechatInput);
            user.qq = text(qqInput);
            user.personalityTag = splitTags(personalityTagInput);
            user.interestTag = splitTags(interestTagInput);
            // Listeners learn of the change before the screen closes.
            UserNotifier.getInstance().notifyUserChanged(user);
            ToastUtil.showToast(R.string.modify_success);
            finish();
        }

        @Override
        public void onFailure(String errorMsg) {
            // The current user is left unchanged, and the edits stay in the inputs for another
            // try.
            LoadingDialog.getInstance(SettingPersonalInfoActivity.this).dismiss();
            ToastUtil.showToast(errorMsg);
        }
    }
}
