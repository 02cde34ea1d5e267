/*
 * Adds WeChat and QQ sign-in to a screen, and both end in the same session setup. For WeChat,
 * loginWeChat sends an auth request and onAuthResponse passes the returned code to a server login
 * through WxUserInfoCallback. For QQ, loginQq starts the SDK login, and onActivityResult hands the
 * result to qqListener, which checks the token JSON and passes it through onQqTokenReceived to
 * QqUserInfoCallback. Both callbacks end in onLoginSuccess, which stores the account, opens
 * MainActivity, closes earlier screens and starts IM. A shared LoadingDialog is shown before each
 * network step and dismissed by the next callback.
 */
package com.calnelin.miyuan.activity.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.MainActivity;
import com.calnelin.miyuan.api.QqLoginApi;
import com.calnelin.miyuan.api.WechatLogin;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.ContactDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.event.WeChatAuthNotifier;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.ui.feedback.LoadingDialog;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.im.IMCoreHelper;
import com.calnelin.miyuan.im.model.Contact;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.model.User;
import com.yuntongxun.ecsdk.ECInitParams;

import org.json.JSONObject;

public class ThirdLoginBaseActivity extends BaseActivity implements WeChatAuthNotifier.WeChatAuthListener {
	/**
	 * Created in onCreate, so loginQq needs onCreate to have run first.
	 */
	private Tencent tencent;
	private com.tencent.mm.opensdk.openapi.IWXAPI wxApi;

	/**
	 * Built with the application context at construction, before onCreate registers the app id.
	 */
	public ThirdLoginBaseActivity() {
		wxApi = WXAPIFactory.createWXAPI(MyApplication.getInstance(), null);
	}

	private void showFreezeDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.tips);
			builder.setMessage(R.string.account_freeze_tips);
			// Not cancelable, so only the OK button closes it.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Seeds the team contact and its welcome message on the first login
	private void initTeamChat() {
		if (PreferenceHelper.isFirstLogin(this)) {
			Contact contact = new Contact();
			// The contact's uid and the message's sessionId and sender all use 8000, which ties
			// the seeded message to this contact.
			contact.uid = 8000;
			contact.sex = 0;
			contact.rename = getResources().getString(R.string.team);
			contact.nickname = getResources().getString(R.string.team);
			contact.birthday = System.currentTimeMillis();
			contact.type = 1;
			ContactDao.insert(contact);

			IMessage message = new IMessage();
			message.msgId = AppConfig.generateUuid();
			message.sessionId = "8000";
			message.msgType = 0;
			message.createTime = System.currentTimeMillis();
			message.serverTime = System.currentTimeMillis();
			message.content = getResources().getString(R.string.team_init_msg);
			message.status = 2;
			message.isSend = false;
			message.sender = "8000";
			message.isRead = false;
			message.boxType = 1;
			MessageStore.saveMessage(message, true);

			// Cleared last, so if an earlier step throws, the flag stays set and seeding runs
			// again on the next login.
			PreferenceHelper.setFirstLogin(this, false);
		}
	}

	public void loginWeChat() {
		try {
			// Without the WeChat app installed, only a toast is shown and no listener is set.
			if (!wxApi.isWXAppInstalled()) {
				ToastUtil.showToast(R.string.no_install_wx);
			} else {
				com.tencent.mm.opensdk.modelmsg.SendAuth.Req req = new com.tencent.mm.opensdk.modelmsg.SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "app";
				wxApi.registerApp("YOUR_WECHAT_APP_ID");
				wxApi.sendReq(req);
				// The listener is registered only after the request is sent, and onAuthResponse clears it
				// again, so a single response reaches this activity.
				WeChatAuthNotifier.getInstance().setListener(this);
				LoadingDialog.getInstance(this).showMessage(R.string.dialog_please_wait);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAuthResponse(com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp) {
		try {
			LoadingDialog.getInstance(this).dismiss();
			WeChatAuthNotifier.getInstance().setListener(null);

			// A successful response with an empty code does nothing more. Error codes other than
			// denied and cancelled show no message.
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				String wxCode = resp.code;
				if (!TextUtils.isEmpty(wxCode)) {
					LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_user_info);
					new WxUserInfoCallback().loginWithWechat(wxCode);
				}
			} else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
				ToastUtil.showToast("拒绝授权");
			} else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				ToastUtil.showToast("已取消");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onLoginSuccess(User user) {
		if (user != null) {
			try {
				String uidText = String.valueOf(user.uid);
				// The account falls back to the uid text: uid 42 with an empty phone stores "42".
				// Account and uid are saved even when the account turns out to be frozen.
				PreferenceHelper.setLoginAccount(this, !TextUtils.isEmpty(user.phone) ? user.phone : uidText);
				PreferenceHelper.setLoginUserId(this, user.uid);
				if (user.isFreeze) {
					showFreezeDialog();
				} else {
					// Only unfrozen users get session state, the main screen and IM.
					AppConfig.setUser(user);
					AppConfig.setLoggedIn(true);
					PreferenceHelper.setSessionId(this, user.sessionId);
					PreferenceHelper.setLogin(this, true);

					Intent intent = new Intent(this, MainActivity.class);
					intent.putExtra("is_from_new_register", user.isNewRegister);
					// startActivity only schedules MainActivity, so it is not yet on ActivityStack
					// when finishAllActivities closes every screen, this one included. The steps
					// after it still use this activity as their context.
					startActivity(intent);
					finishAllActivities();
					IMCoreHelper.init(this, ECInitParams.LoginMode.FORCE_LOGIN);
					MobclickAgent.onProfileSignIn(String.valueOf(AppConfig.getUser().uid));
					initTeamChat();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onQqTokenReceived(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			// A missing key makes getString throw, and the exception is caught and printed. The
			// listener has already dismissed the loading dialog by then.
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
				LoadingDialog.getInstance(this).showMessage(R.string.dialog_request_user_info);
				new QqUserInfoCallback().loginWithQq(token, openId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loginQq() {
		try {
			if (!tencent.isSessionValid()) {
				tencent.login(this, "all", qqListener);
			}
			LoadingDialog.getInstance(this).showMessage(R.string.dialog_please_wait);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class QqLoginListener implements IUiListener {
		@Override public void onError(UiError uiError) {
			LoadingDialog.getInstance(ThirdLoginBaseActivity.this).dismiss();
			ToastUtil.showToast(R.string.login_fiilure);
		}

		@Override
		public void onComplete(Object response) {
			LoadingDialog.getInstance(ThirdLoginBaseActivity.this).dismiss();
			// Null or an empty JSON object counts as a failure. Any other response is cast to
			// JSONObject and handed to onJsonComplete.
			if (response == null) {
				ToastUtil.showToast(R.string.login_fiilure);
			} else {
				JSONObject jsonResponse = (JSONObject) response;
				if (jsonResponse != null && jsonResponse.length() == 0) {
					ToastUtil.showToast(R.string.login_fiilure);
				} else {
					onJsonComplete(jsonResponse);
				}
			}
		}

		/**
		 * The default only dismisses the dialog. qqListener overrides it to forward the token
		 * JSON.
		 */
		protected void onJsonComplete(JSONObject response) {
			LoadingDialog.getInstance(ThirdLoginBaseActivity.this).dismiss();
		}

		@Override public void onCancel() {
			LoadingDialog.getInstance(ThirdLoginBaseActivity.this).dismiss();
			ToastUtil.showToast(R.string.cancle_login);
		}
	}

	// Forwards the QQ login results to the SDK
	@Override protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Other request codes go only to the superclass.
		if (reqCode == 11101 || reqCode == 10102) {
			Tencent.onActivityResultData(reqCode, resultCode, data, qqListener);
		}
		super.onActivityResult(reqCode, resultCode, data);
	}

	/**
	 * A field initializer, so the listener exists before onCreate and before any SDK result
	 * arrives.
	 */
	IUiListener qqListener = new QqLoginListener() {
		@Override protected void onJsonComplete(JSONObject response) {
			onQqTokenReceived(response);
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		// Registered again in loginWeChat just before each request.
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	class WxUserInfoCallback extends WechatLogin {
		@Override
		public void onSuccess(User user) {
			LoadingDialog.getInstance(ThirdLoginBaseActivity.this).dismiss();
			// A null user only dismisses the dialog and shows no message.
			if (user != null) {
				onLoginSuccess(user);
			}
		}

		@Override
		public void onFailure(String error) {
			LoadingDialog.getInstance(ThirdLoginBaseActivity.this).dismiss();
			ToastUtil.showToast(error);
		}
	}

	class QqUserInfoCallback extends QqLoginApi {
		@Override
		public void onSuccess(User user) {
			LoadingDialog.getInstance(ThirdLoginBaseActivity.this).dismiss();
			if (user != null) {
				onLoginSuccess(user);
			}
		}

		@Override
		public void onFailure(String error) {
			// Only the dialog is dismissed here. Unlike the WeChat callback, the error text is not
			// shown.
			LoadingDialog.getInstance(ThirdLoginBaseActivity.this).dismiss();
		}
	}
}
