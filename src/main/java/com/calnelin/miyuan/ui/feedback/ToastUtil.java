/*
 * Shows toasts from any thread by posting the work to the main looper. A single Toast is created
 * on first use with the application context. Later calls reuse it and only replace its text and
 * duration, so a new message replaces the one on screen instead of queueing behind it. The text
 * overloads ignore null or empty text; the resource-id overloads always post.
 */
package com.calnelin.miyuan.ui.feedback;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calnelin.miyuan.MyApplication;

public class ToastUtil {
	private static Handler handler = new Handler(Looper.getMainLooper());
	private static Toast toast = null;
	private static Object lock = new Object();

	public static void showToast(final int resId) {
		showToast(resId, Toast.LENGTH_SHORT);

	}

	public static void showToast(final int resId, final int duration) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// The lock serializes the create-or-reuse check on the shared toast field.
				synchronized (lock) {
					if (toast != null) {
						toast.setText(resId);
						toast.setDuration(duration);
					} else {
						toast = Toast.makeText(
								MyApplication.getInstance()
										.getApplicationContext(), resId,
								duration);
					}
					toast.show();
				}
			}
		});
	}

	public static void showToast(final CharSequence text, final int duration) {
		if (text != null && !text.equals("")) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					synchronized (lock) {
						if (toast != null) {
							toast.setText(text);
							toast.setDuration(duration);
						} else {
							toast = Toast.makeText(MyApplication.getInstance()
									.getApplicationContext(), text, duration);
						}
						toast.show();
					}
				}
			});
		}
	}

	public static void showToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

}
