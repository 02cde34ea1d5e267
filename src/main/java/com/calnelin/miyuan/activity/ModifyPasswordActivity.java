/*
 * Lets the user set a new password from two fields that must be non-empty and equal. When they
 * pass, onClick clears the stored session id and login flag, shows the shared loading dialog and
 * sends the new password through UpdatePasswordCallback, a PasswordModifier subclass. Both of its
 * callbacks dismiss that dialog. Success finishes the open activities and starts LoginActivity,
 * and failure shows the error text as a toast. onCreate must call initViews before initListeners,
 * since the listener is set on the button that initViews looks up.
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
import com.calnelin.miyuan.api.PasswordModifier;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;

import mehdi.sakout.fancybuttons.FancyButton;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener
{
    private EditText newPasswordInput;
    private EditText rePasswordInput;

    private FancyButton submitButton;

    private void initViews()
    {
        newPasswordInput = (EditText) findViewById(R.id.new_password);
        rePasswordInput = (EditText) findViewById(R.id.re_password);

        submitButton = (FancyButton) findViewById(R.id.submit);
    }

    private void initListeners()
    {
        submitButton.setOnClickListener(this);
    }

    /**
     * The empty check runs first, so with both fields empty the user sees the new-password tip,
     * not the mismatch tip; "abc" against "abd" reaches the second branch and shows the
     * inconsistency tip. Returns true only on the final branch, and a toast appears only when it
     * returns false.
     */
    private boolean validateInputs()
    {
        boolean flag = false;

        String warnMsg = "";

        if(TextUtils.isEmpty(newPasswordInput.getText().toString()))
        {
            warnMsg = getResources().getString(R.string.input_new_password_tips);
        }
        else if(!newPasswordInput.getText().toString().equals(rePasswordInput.getText().toString()))
        {
            warnMsg = getResources().getString(R.string.input_password_inconsistent_tips);
        }
        else
        {
            flag = true;
        }

        if(!flag)
        {
            ToastUtil.showToast(warnMsg);
        }

        return flag;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.submit:
                if(validateInputs())
                {
                    // The session id and login flag are cleared before the request goes out, so
                    // they stay cleared whatever the request's outcome.
                    PreferenceHelper.setSessionId(this, "");

                    PreferenceHelper.setLogin(this, false);

                    LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_submit_data);

                    UpdatePasswordCallback callback = new UpdatePasswordCallback();

                    // Only the first field's text is sent; the repeat field serves just for the
                    // equality check above.
                    callback.changePassword(newPasswordInput.getText().toString());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        Toolbar toolbar = initToolbar();
        if (null != toolbar)
        {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }

        initViews();

        initListeners();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Ends page tracking under the same class name that onResume started it with.
        MobclickAgent.onPageEnd(this.getClass().getName());

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        MobclickAgent.onPageStart(this.getClass().getName());

        MobclickAgent.onResume(this);
    }

    /**
     * Callbacks for the password request started in onClick; each runs against the loading dialog
     * instance fetched for this activity.
     */
    class UpdatePasswordCallback extends PasswordModifier
    {
        @Override
        public void onSuccess(Integer result)
        {
            LoadingDialog.getInstance(ModifyPasswordActivity.this).dismiss();

            ToastUtil.showToast(R.string.update_password_success);

            // Open activities are finished before LoginActivity is started from this activity's
            // context.
            BaseActivity.finishAllActivities();

            Intent intent = new Intent(ModifyPasswordActivity.this, LoginActivity.class);

            startActivity(intent);
        }

        @Override
        public void onFailure(String errorMsg)
        {
            LoadingDialog.getInstance(ModifyPasswordActivity.this).dismiss();

            ToastUtil.showToast(errorMsg);
        }
    }
}
