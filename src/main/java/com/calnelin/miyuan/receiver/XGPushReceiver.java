/*
 * Receives callbacks from the Tencent XG push SDK. A registration with error code 0 hands the SDK
 * token to the PushTokenDispatcher callback, with 3 as the first argument. A text message with
 * non-empty content is sent to NotificationService with is_show_notification set to true.
 * Notification shown and clicked results, tag results and unregistration are received but ignored.
 */
package com.calnelin.miyuan.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.calnelin.miyuan.event.PushTokenDispatcher;
import com.calnelin.miyuan.service.NotificationService;

/**
 * 信鸽推送的通知接收器,需在manifest配置
 */
public class XGPushReceiver extends XGPushBaseReceiver {

    /**
     * 通知展示
     *
     * @param context      应用上下文
     * @param notifiShowedRlt 通知被展示的结果
     */
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt) {
    }

    /**
     * 通知点击
     *
     * @param context     应用上下文
     * @param notifiClickedRlt 通知被点击的结果
     */
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult notifiClickedRlt) {
    }

    /**
     * 注册结果
     *
     * @param context       应用上下文
     * @param errorCode     错误码，0表示请求成功
     * @param registerRlt 注册结果
     */
    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult registerRlt) {
        // This returns before registerRlt is read, so a null result never reaches the dispatcher,
        // even when errorCode is 0.
        if (context == null || registerRlt == null) {
            return;
        }
        if (errorCode == 0) {
            String token = registerRlt.getToken();
            // The callback is read at delivery time, and if none is set yet, the token is dropped
            // rather than kept for later.
            PushTokenDispatcher.PushCallback callback = PushTokenDispatcher.getInstance().getCallback();
            if (callback != null) {
                callback.onPushTokenReceived(3, token);
            }
        }
    }

    /**
     * 推送到设备的文本消息（消息接收时触发）
     *
     * @param context     应用上下文
     * @param message 消息内容
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // The try block also covers a null message, which fails on getContent; the exception is
        // only printed.
        try {
            String data = message.getContent();
            if (!TextUtils.isEmpty(data)) {
                Intent intent = new Intent(context, NotificationService.class);
                intent.putExtra("custom_push_msg", data);
                intent.putExtra("is_show_notification", true);
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName){
    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode) {
    }
}
