/*
 * Sends the trimmed feedback text when it is not empty, showing the shared loading dialog while
 * the request runs. On success it shows a toast and closes; on failure it shows the error and
 * keeps the text. It also reports the page and session to Umeng analytics.
 */
package com.calnelin.miyuan.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.FeedbackApi;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private EditText contentInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        contentInput = (EditText) findViewById(R.id.content);
        FancyButton submitButton = (FancyButton) findViewById(R.id.submit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit) {
            // The keyboard is hidden before either the empty-text tip or the loading dialog
            // appears.
            hideSoftKeyboard();
            String content = contentInput.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtil.showToast(R.string.input_feedback_tips);
            } else {
                LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_submit_data);
                new FeedbackCallback().submitFeedback(content);
            }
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

    class FeedbackCallback extends FeedbackApi {
        @Override
        public void onSuccess(Integer result) {
            // The dialog is dismissed before the toast and finish, so it does not outlive the
            // screen.
            LoadingDialog.getInstance(FeedbackActivity.this).dismiss();
            ToastUtil.showToast(R.string.feedback_success);
            finish();
        }

        @Override
        public void onFailure(String errorMsg) {
            // The typed content stays in place, so the user can submit again.
            LoadingDialog.getInstance(FeedbackActivity.this).dismiss();
            ToastUtil.showToast(errorMsg);
        }
    }
}
