/*
 * Lets the user set a new password after identity was checked by phone, then sends it to the
 * server. The phone number and phone code arrive as intent extras and are passed unchanged, with
 * the typed password, to a ForgetPasswordApi subclass. A submit tap first checks the two password
 * fields locally. Only when they pass does it clear the stored session and login flag, show a
 * loading dialog and fire the request. A success reply finishes activities and opens the login
 * screen; a failure reply shows the server message. The toolbar up button asks for confirmation
 * before leaving.
 */
package com.calnelin.miyuan.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.api.ForgetPasswordApi;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import mehdi.sakout.fancybuttons.FancyButton;

public class NewPasswordSettingActivity extends BaseActivity implements View.OnClickListener{
    private EditText newPasswordInput;
    private EditText rePasswordInput;
    private FancyButton submitButton;

    /**
     * Taken from the "phone" and "phone_code" extras. They are null when an extra is absent and
     * are forwarded as they are to changePassword.
     */
    private String phone;
    private String phoneCode;

    private void bindViews() {
        newPasswordInput = (EditText)findViewById(R.id.new_password);
        rePasswordInput = (EditText)findViewById(R.id.re_password);
        submitButton = (FancyButton)findViewById(R.id.submit);
    }

    private void readIntentExtras() {
        phone = getIntent().getStringExtra("phone");
        phoneCode = getIntent().getStringExtra("phone_code");
    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
    }

    /**
     * The negative button only closes the dialog and keeps the typed passwords. The positive
     * button finishes the activity without sending anything.
     */
    private void showGiveUpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.give_up_modify_password_tips);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Returns true only when the first field is non-empty and equals the second field exactly;
     * otherwise it toasts one reason and returns false. An empty first field reports the
     * empty-field tip even if the second field has text. Nothing is trimmed, so a single space
     * counts as a password, and "abc" against "abd" gives the inconsistent tip.
     */
    private boolean validatePasswords() {
        boolean validate = false;
        String tips = "";
        if (TextUtils.isEmpty(newPasswordInput.getText().toString())) {
            tips = getResources().getString(R.string.input_new_password_tips);
        } else {
            if (!newPasswordInput.getText().toString().equals(rePasswordInput.getText().toString())) {
                tips = getResources().getString(R.string.input_password_inconsistent_tips);
            } else {
                validate = true;
            }
        }

        if (!validate) {
            ToastUtil.showToast(tips);
        }

        return validate;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                if (validatePasswords()) {
                    // The session id and login flag are cleared before the request is sent. The
                    // local logout therefore holds even when onFailure runs.
                    PreferenceHelper.setSessionId(this, "");
                    PreferenceHelper.setLogin(this, false);

                    // Shown here and dismissed in both onSuccess and onFailure, so each submission
                    // pairs one show with one dismiss.
                    LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_submit_data);
                    // A new callback instance is created for each valid tap. Its result comes back
                    // through onSuccess or onFailure below.
                    new UpdatePasswordCallback().changePassword(newPasswordInput.getText().toString(),
                            phone, phoneCode);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password_setting);

        Toolbar toolBar = initToolbar();
        if (toolBar != null) {
            toolBar.setNavigationIcon(R.mipmap.ic_up);
        }

        bindViews();
        readIntentExtras();
        bindListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // The toolbar up arrow opens the give-up dialog instead of finishing at once. All
            // other items fall through to the base class.
            case android.R.id.home:
                showGiveUpDialog();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the analytics page started in onResume under the same class-name key.
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    /**
     * An inner class, so it can dismiss the dialog, start activities and call finishAllActivities
     * on the enclosing activity.
     */
    class UpdatePasswordCallback extends ForgetPasswordApi {
        @Override
        public void onSuccess(Integer result) {
            LoadingDialog.getInstance(NewPasswordSettingActivity.this).dismiss();
            ToastUtil.showToast(R.string.update_password_success);
            // finishAllActivities runs before LoginActivity is started. FLAG_ACTIVITY_NEW_TASK is
            // set on the login intent.
            finishAllActivities();

            Intent intent = new Intent(NewPasswordSettingActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @Override
        public void onFailure(String errorMsg) {
            LoadingDialog.getInstance(NewPasswordSettingActivity.this).dismiss();
            // The server's message is shown as given. The user stays on this screen with the
            // fields intact and can submit again.
            ToastUtil.showToast(errorMsg);
        }
    }
}
