/*
 * Wraps the ECDevice IM SDK in a lazily created singleton that drives initialization, login,
 * connection tracking and logout. init stores the login mode and context. It then starts SDK
 * initialization, or, if the SDK is already initialized, goes straight to onInitialized, which
 * builds signature-auth login parameters from the current user and logs in. The SDK reports back
 * through the listener callbacks: onConnectState records the latest state and broadcasts
 * ACTION_SDK_CONNECT with the error code, and onLogout resets the state and broadcasts
 * ACTION_LOGOUT. logout asks the SDK to log out, then release closes the message helper and the
 * local stores.
 */
package com.calnelin.miyuan.im;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.ActivityStack;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.ContactDao;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.dao.sticker.StickerDao;
import com.calnelin.miyuan.dao.sticker.StickerPackDao;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECInitParams;
import com.yuntongxun.ecsdk.ECNotifyOptions;

public class IMCoreHelper implements ECDevice.InitListener, ECDevice.OnECDeviceConnectListener, ECDevice.OnLogoutListener {
	
	/**
	 * Broadcast on every connect state change, and when the login parameters fail validation; its
	 * "error" extra holds the SDK error code, or -1 for invalid parameters.
	 */
	public static final String ACTION_SDK_CONNECT = "com.yuntongxun.Intent_Action_SDK_CONNECT";
	
	/**
	 * Broadcast from onLogout once the SDK reports logout.
	 */
	public static final String ACTION_LOGOUT      = "com.yuntongxun.ECDemo_logout";
	
	public static final String ACTION_KICK_OFF    = "com.yuntongxun.Intent_ACTION_KICK_OFF";
	
	private static IMCoreHelper sInstance ;
	
	/**
	 * Login mode handed to the SDK in onInitialized; each init call overwrites it, and the
	 * launcher variant sets AUTO.
	 */
	private ECInitParams.LoginMode mMode     = ECInitParams.LoginMode.FORCE_LOGIN;
	
	private ECNotifyOptions mOptions;
	
	/**
	 * Stays CONNECT_FAILED until init marks CONNECTING; after that it is updated from
	 * onConnectState and read through getConnectState.
	 */
	private ECDevice.ECConnectState  mConnect  = ECDevice.ECConnectState.CONNECT_FAILED;
	
	private ECInitParams mInitParams ;
	
	/**
	 * Cleared by init and release; isKickOff reports it.
	 */
	private boolean mKickOff  = false;
	
	/**
	 * Armed by init(Context, boolean) and consumed at most once in onConnectState.
	 */
	private boolean mInitLauncher = false;
	
	private Context mContext ;
	
	public IMCoreHelper() {
		initOptions();
	}
	
	public static ECDevice.ECConnectState getConnectState() {
	    return getInstance().mConnect;
	}
	
	public static ECChatManager getECChatManager() {
	    return ECDevice.getECChatManager();
	}
	
	/**
	 * Every static entry point and SDK callback goes through this instance, so they all share the
	 * same fields.
	 */
	private static IMCoreHelper getInstance() {
	    if(sInstance == null) {
	        sInstance = new IMCoreHelper();
	    }
	    return sInstance;
	}
	
	public static void init(Context context, ECInitParams.LoginMode mode) {
	    try {
		    IMCoreHelper helper = getInstance();
		    // A fresh login attempt starts with the kick-off flag cleared.
		    helper.mKickOff = false;
		    helper.mMode   = mode;
		    helper.mContext = context;
		   
		
		    // An initialized SDK skips initial and proceeds directly to building login parameters.
		    if (!ECDevice.isInitialized()) {
				// Marked CONNECTING before initialization so getConnectState reflects the attempt
				// until the SDK reports a state.
				helper.mConnect = ECDevice.ECConnectState.CONNECTING;
				ECDevice.initial(AppConfig.getContext(), helper);
			} else {
				helper.onInitialized();
			}
		} catch(Exception e) {
	        e.printStackTrace();
		}
	}

	
	/**
	 * A true fromLauncher lets the first 175004 connect failure retry once with FORCE_LOGIN.
	 * Without it, that failure shows the dialog instead.
	 */
	public static void init(Context context, boolean fromLauncher) {
		IMCoreHelper helper = getInstance();
		// Set before delegating, so onConnectState can see it when the SDK reports the connect
		// result.
		helper.mInitLauncher = fromLauncher;
		init(context, ECInitParams.LoginMode.AUTO);
	}
	
	private void initOptions() {
	    if(mOptions == null) {
	        mOptions = new ECNotifyOptions();
	    }
	    mOptions.setSilenceEnable(false);
	    mOptions.enableShake(true);
	    mOptions.enableSound(true);
	}
	
	public static boolean isKickOff() {
	    return getInstance().mKickOff;
	}
	
	public static void logout() {
	    ECDevice.logout(getInstance());
	    // release runs right after the logout request, without waiting for the onLogout callback.
	    release();
	}
	
	/**
	 * 释放资源
	 */
	public static void release() {
	    IMCoreHelper helper = getInstance();
	    helper.mKickOff = false;

		// The chat receive listener is torn down first, then each local store is closed.
		IMessageHelper.getInstance().destory();
		
		ContactDao.closeDatabase();
		MessageStore.closeDatabase();
		ConversationDao.closeInstance();
		StickerPackDao.closeDatabase();
		StickerDao.closeDatabase();
	}
	
	private void showPlacesLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.tips);
		builder.setMessage(R.string.offline_message_tips);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ActivityStack.getInstance().finishActivitiesUntil(null);
				// 重新启动应用程序
				Intent i = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(i);
			}
		});
		
		AlertDialog alertDialog = builder.create();
		// 把对话框的type改成系统级的
		alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alertDialog.show();
	}

	@Override
	public void onConnect() {
	} 

	@Override
	public void onConnectState(ECDevice.ECConnectState state, ECError error) {
	    if(state == ECDevice.ECConnectState.CONNECT_FAILED) {
	        // Example: after init(ctx, true), the first 175004 failure clears mInitLauncher and
	        // retries with FORCE_LOGIN; a second 175004 takes the else branch.
	        if(error.errorCode == 175004) {
	            if(mInitLauncher) {
	                mInitLauncher = false;
	                init(mContext, ECInitParams.LoginMode.FORCE_LOGIN);
	            } else {
	                // 被踢账号异地登陆，需要处理被踢账号的情况
		            AppConfig.logout();
		            showPlacesLoginDialog();
	            }
	        } 
	    }
		// The state is stored and broadcast even when a retry was just started, so receivers see
		// this CONNECT_FAILED before the retried login reports its own states.
		getInstance().mConnect = state;
		Intent intent = new Intent(ACTION_SDK_CONNECT);
		intent.putExtra("error", error.errorCode);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void onDisconnect(ECError error) { 
	}

	@Override
	public void onError(Exception exception) {
	    // A failed initialization is undone, so the next init call takes the initial path again.
	    ECDevice.unInitial();
	}

	@Override
	public void onInitialized() {
	    try{
		    // SDK已经初始化成功
		    ECDevice.setNotifyOptions(mOptions);
			// One params object is reused across logins; reset clears values from the previous
			// attempt.
			if(mInitParams == null) {
			    mInitParams = ECInitParams.createParams();
			}
			 mInitParams.reset();
			 mInitParams.setUserid(String.valueOf(AppConfig.getUser().uid));
			  mInitParams.setAppKey("YOUR_APP_KEY");
			  mInitParams.setToken("");
	        
			 // Mode comes from the last init call; user id, signature and timestamp come from the
			 // current AppConfig user.
			 mInitParams.setMode(getInstance().mMode);
			 mInitParams.setSig(AppConfig.getUser().imSig, AppConfig.getUser().imTimestamp);
			
			 mInitParams.setAuthType(ECInitParams.LoginAuthType.SIG_AUTH);
			 
			
			//判断注册参数是否正确
			if (!mInitParams.validate()) {
				// With invalid parameters, no login is attempted; the user sees a toast and
				// listeners get error -1.
				ToastUtil.showToast(R.string.regist_params_error);
				Intent intent = new Intent(ACTION_SDK_CONNECT);
				intent.putExtra("error", -1);
                AppConfig.getContext().sendBroadcast(intent);
			} else {
				// Listeners are registered before login so connect results and incoming messages
				// reach this helper and IMessageHelper.
				ECDevice.setOnChatReceiveListener(IMessageHelper.getInstance());
				ECDevice.setOnDeviceConnectListener(this);
				ECDevice.login(mInitParams);
			}
	    } catch(Exception e) {
	        e.printStackTrace();
	    }
		 
	}

	@Override
	public void onLogout() {
		getInstance().mConnect = ECDevice.ECConnectState.CONNECT_FAILED;
		// Dropping the params makes the next onInitialized create a fresh set.
		mInitParams = null;
		AppConfig.getContext().sendBroadcast(new Intent(ACTION_LOGOUT));
	}

}
