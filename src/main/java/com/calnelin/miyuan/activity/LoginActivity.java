/*
 * Login screen for account and password, with entries to register, reset the password, and sign in
 * through WeChat or QQ. onCreate finds the views, sends every click to onClick, and fills the
 * account field from the saved preference. A login click hides the keyboard, checks that both
 * fields are filled, shows a loading dialog and sends the credentials through LoginCallback. Its
 * result dismisses the dialog and, for a non-null user, hands the user to onLoginSuccess from the
 * base class. Register and forgot password both open CaptchaRequestActivity; forgot password also
 * passes captcha_type 1.
 */
package com.calnelin.miyuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.ThirdLoginBaseActivity;
import com.calnelin.miyuan.api.LoginApi;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import mehdi.sakout.fancybuttons.FancyButton;

public class LoginActivity extends ThirdLoginBaseActivity implements View.OnClickListener {
    private FancyButton loginButton;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView forgetPasswordView;
    private FancyButton registerButton;
    private LinearLayout wechatLoginView;
    private LinearLayout qqLoginView;

    private void initViews() {
        loginButton = (FancyButton) findViewById(R.id.login_login);
        accountInput = (EditText) findViewById(R.id.login_account);
        passwordInput = (EditText) findViewById(R.id.login_password);
        forgetPasswordView = (TextView) findViewById(R.id.login_foget_pwd);
        registerButton = (FancyButton) findViewById(R.id.register);
        wechatLoginView = (LinearLayout) findViewById(R.id.wechat_login);
        qqLoginView = (LinearLayout) findViewById(R.id.qq_login);
    }

    private void setListeners() {
        loginButton.setOnClickListener(this);
        forgetPasswordView.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        wechatLoginView.setOnClickListener(this);
        qqLoginView.setOnClickListener(this);
    }

    private void restoreAccount() {
        // Only the account is restored; the password field is left empty.
        accountInput.setText(PreferenceHelper.getLoginAccount(this));

    }

    private boolean validateInput() {
        // The account is checked before the password, so only the first missing field's tip is
        // shown. errorTips stays empty only when the input is valid.
        String errorTips = "";
        boolean isValid = false;
        if (TextUtils.isEmpty(accountInput.getText().toString())) {
            errorTips = getResources().getString(R.string.login_input_account_tips);
        } else if (TextUtils.isEmpty(passwordInput.getText().toString())) {
            errorTips = getResources().getString(R.string.login_input_password_tips);
        } else {
            isValid = true;
        }

        if (!isValid) {
            ToastUtil.showToast(errorTips);
        }
        return isValid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        initViews();
        setListeners();
        restoreAccount();
    }

    class LoginCallback extends LoginApi {

        @Override
        public void onSuccess(User user) {
            LoadingDialog.getInstance(LoginActivity.this).dismiss();
            // A null user only closes the dialog, with no message.
            if (user != null) {
                onLoginSuccess(user);
            }
        }

        @Override
        public void onFailure(String errorMsg) {
            LoadingDialog.getInstance(LoginActivity.this).dismiss();
            ToastUtil.showToast(errorMsg);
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

    @Override
    public void onClick(View v) {
        // One Intent is built up front; only the register and forgot-password cases use it.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.register:
                intent.setClass(this, CaptchaRequestActivity.class);
                startActivity(intent);
                // Register finishes this screen, while forgot password leaves it on the back
                // stack.
                finish();
                break;
            case R.id.login_login:
                // The keyboard is hidden even when validation then fails.
                hideSoftKeyboard();
                if (validateInput()) {
                    LoadingDialog.getInstance(this).showMessage(getResources().getString(R.string.dialog_request_login));
                    LoginCallback loginCallback = new LoginCallback();
                    loginCallback.login(accountInput.getText().toString(), passwordInput.getText().toString());
                }
                break;

            case R.id.login_foget_pwd:
                // Register sends no captcha_type; forgot password sends 1.
                intent.putExtra("captcha_type", 1);
                intent.setClass(this, CaptchaRequestActivity.class);
                startActivity(intent);
                break;

            case R.id.wechat_login:
                // loginWeChat and loginQq come from ThirdLoginBaseActivity.
                loginWeChat();
                break;

            case R.id.qq_login:
                loginQq();
                break;
            default:
                break;
        }
    }
}
