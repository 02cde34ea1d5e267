/*
 * Runs the phone-code step for registering, finding a password or binding a phone, choosing the
 * title from captchaType. The get-code button first checks with PhoneCheckCallback whether the
 * phone has an account, which must fit the type. The submit button passes the phone and code to
 * VerifyCallback. On success, a binding updates the current user and returns RESULT_OK; the other
 * types open the next screen with the phone and code. Each request shows the shared loading
 * dialog, and each callback dismisses it.
 */
package com.calnelin.miyuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.PhoneExistsApi;
import com.calnelin.miyuan.api.SmsVerifier;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * 获取并验证短信验证码。captcha_type：无 = 注册，1 = 找回密码，2 = 绑定手机。
 * The phone check asks the server for a code; the verified phone and code go on to the next step.
 */
public class CaptchaRequestActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneInput;
    private EditText codeInput;
    private FancyButton getCodeButton;
    private FancyButton submitButton;

    /**
     * 1 means finding a password, 2 means binding a phone, and any other value, including the
     * default of 0 when the extra is absent, means registering.
     */
    private int captchaType;

    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.phone_number);
        codeInput = (EditText) findViewById(R.id.phone_code);
        getCodeButton = (FancyButton) findViewById(R.id.get_code);
        submitButton = (FancyButton) findViewById(R.id.submit);
    }

    private void bindListeners() {
        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captcha_request);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        captchaType = getIntent().getIntExtra("captcha_type", 0);
        if (captchaType == 1) {
            setTitle(R.string.captcha_title_forget_password);
        } else if (captchaType == 2) {
            setTitle(R.string.captcha_title_bind_phone);
        } else {
            setTitle(R.string.captcha_title_register);
        }
        initViews();
        bindListeners();
    }

    @Override
    public void onClick(View v) {
        // The phone is trimmed and read once for both buttons before the switch.
        String phone = phoneInput.getText().toString().trim();
        switch (v.getId()) {
            case R.id.get_code:
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.showToast(R.string.input_phone_tips);
                } else {
                    LoadingDialog.getInstance(this).showMessage(R.string.dialog_please_wait);
                    // The type is sent along with the phone, so the server can tell which kind of
                    // code is needed.
                    new PhoneCheckCallback().checkPhoneExists(phone, captchaType);
                }
                break;
            case R.id.submit:
                // The keyboard is hidden before any validation toast appears.
                hideSoftKeyboard();
                String code = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.showToast(R.string.input_phone_tips);
                } else if (TextUtils.isEmpty(code)) {
                    ToastUtil.showToast(R.string.input_phone_code_tips);
                } else {
                    LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_submit_data);
                    // The phone and code are kept in the callback, so later edits to the inputs do
                    // not change what is passed on.
                    new VerifyCallback(phone, code).verifyCode("86", phone, code, captchaType);
                }
                break;
            default:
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
     * Registering and binding need a phone that no account holds yet; finding a password needs one
     * that an account holds. The code is sent only when the phone fits.
     */
    class PhoneCheckCallback extends PhoneExistsApi {
        @Override
        public void onSuccess(Boolean exists) {
            LoadingDialog.getInstance(CaptchaRequestActivity.this).dismiss();
            // Example: type 1 with no account shows the not-registered tip; type 0 or 2 with an
            // existing account shows the registered tip; any other pair shows the code-sent
            // message and moves focus to the code field.
            if (captchaType == 1 && !exists) {
                ToastUtil.showToast(R.string.phone_not_registered_tips);
            } else if (captchaType != 1 && exists) {
                ToastUtil.showToast(R.string.phone_registered_tips);
            } else {
                ToastUtil.showToast(R.string.phone_code_sent);
                codeInput.requestFocus();
            }
        }

        @Override
        public void onFailure(String errorMsg) {
            LoadingDialog.getInstance(CaptchaRequestActivity.this).dismiss();
            ToastUtil.showToast(errorMsg);
        }
    }

    class VerifyCallback extends SmsVerifier {
        private String phone;
        private String code;

        public VerifyCallback(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }

        @Override
        public void onSuccess(Integer result) {
            LoadingDialog.getInstance(CaptchaRequestActivity.this).dismiss();
            // Binding updates only the in-memory user here and reports RESULT_OK to the screen
            // that started this one.
            if (captchaType == 2) {
                // The server binds the verified phone to the logged-in account.
                AppConfig.getUser().phone = phone;
                AppConfig.getUser().isCheckPhone = true;
                ToastUtil.showToast(R.string.phone_bind_success);
                setResult(RESULT_OK);
            } else {
                // Type 1 goes to the new-password screen and every other type goes to
                // registration, with both extras passed on.
                Intent intent = new Intent(CaptchaRequestActivity.this,
                        captchaType == 1 ? NewPasswordSettingActivity.class : RegisterSubmitActivity.class);
                intent.putExtra("phone", phone);
                intent.putExtra("phone_code", code);
                startActivity(intent);
            }
            // The screen finishes on each success path, so going back does not return to the code
            // step.
            finish();
        }

        @Override
        public void onFailure(String errorMsg) {
            // On failure the screen stays open with its inputs, so the user can try again.
            LoadingDialog.getInstance(CaptchaRequestActivity.this).dismiss();
            ToastUtil.showToast(errorMsg);
        }
    }
}
