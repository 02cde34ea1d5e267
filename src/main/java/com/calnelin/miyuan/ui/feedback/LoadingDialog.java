/*
 * Keeps one shared progress dialog tied to the most recently supplied context. getInstance builds
 * a new ProgressDialog whenever a different context is passed. The showMessage and dismiss
 * overloads act on that dialog or on one passed in explicitly.
 */
package com.calnelin.miyuan.ui.feedback;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

public class LoadingDialog {

	private static final LoadingDialog instance = new LoadingDialog();
	private ProgressDialog progressDialog;
	private Context context;

	private LoadingDialog() {
	}

	public static LoadingDialog getInstance(Context context) {
		// Contexts are compared by identity: the same context keeps the existing dialog, while any
		// other replaces it.
		if(instance.context!=context){
			instance.context = context;
			instance.progressDialog = new ProgressDialog(context);
		}
		return instance;
	}

	public void dismiss() {
		dismiss(progressDialog);
	}

	public void showMessage(int resId) {
		showMessage(context.getResources().getString(resId), progressDialog);
	}

	public void dismiss(ProgressDialog dialog) {
		if (dialog != null)
			dialog.dismiss();
	}

	public void showMessage(String message) {
		showMessage(message, progressDialog);
	}

	public void showMessage(String message, ProgressDialog dialog) {
		try{
			// A null or empty message leaves the dialog untouched; the dialog is made
			// non-cancelable, so only dismiss closes it.
			if (!TextUtils.isEmpty(message)) {
				dialog.setMessage(message);
				dialog.setCancelable(false);
				dialog.show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
