// Part of the stand-in for the Yuntongxun ECSDK (IM): receives the messages of the logged-in
// account. The stand-in delivers every message through OnReceivedMessage; the other callbacks
// belong to services it does not have.
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.util.List;

public interface OnChatReceiveListener {
    void OnReceivedMessage(ECMessage msg);

    void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage notice);

    int onGetOfflineMessage();

    void onOfflineMessageCount(int count);

    void onReceiveOfflineMessage(List<ECMessage> msgs);

    void onReceiveOfflineMessageCompletion();

    void onServicePersonVersion(int version);

    void onReceiveDeskMessage(ECMessage msg);

    void onSoftVersion(String version, int mode);

    void onReceiveMessageNotify(ECMessageNotify notice);
}
