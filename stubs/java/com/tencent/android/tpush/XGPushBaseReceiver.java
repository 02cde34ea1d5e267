// Part of the stand-in for Tencent XG push: base of the app's receiver. It turns the broadcasts
// of the push service (the stand-in's own action names and extras below) into the callbacks:
// ACTION_FEEDBACK with EXTRA_TYPE (register, unregister, set tag) and EXTRA_DATA,
// and ACTION_PUSH_MESSAGE with EXTRA_CONTENT for a text message. The stand-in shows no
// notifications, so the notification callbacks are never called.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
    public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    public static final String EXTRA_TYPE = "type";
    /** The token of a registration, or the tag name of a set tag. */
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_CONTENT = "content";
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_UNREGISTER = 2;
    public static final int TYPE_SET_TAG = 3;

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_CONTENT)));
        } else if (ACTION_FEEDBACK.equals(intent.getAction())) {
            int type = intent.getIntExtra(EXTRA_TYPE, 0);
            if (type == TYPE_REGISTER) {
                onRegisterResult(context, 0, new XGPushRegisterResult(intent.getStringExtra(EXTRA_DATA)));
            } else if (type == TYPE_UNREGISTER) {
                onUnregisterResult(context, 0);
            } else if (type == TYPE_SET_TAG) {
                onSetTagResult(context, 0, intent.getStringExtra(EXTRA_DATA));
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
