/*
 * Turns a pushed JSON message into local state. onStartCommand parses the custom_push_msg extra
 * into an IMessage, adds the sender to contacts if their uid is unknown, and stores the message
 * only when its msgId is new. A stored message may then raise a notification through
 * dispatchMessage, queue a media transfer for types 1 and 2, or open VoipVoiceCallActivity for
 * type 6 when no voice call is active. Every failure, including malformed JSON, is caught and
 * printed.
 */
package com.calnelin.miyuan.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.calnelin.miyuan.activity.VoipVoiceCallActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.app.NotificationHelper;
import com.calnelin.miyuan.dao.sticker.ContactDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.im.model.Contact;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.preference.TransferManager;

public class NotificationService extends Service {
    public NotificationService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void dispatchMessage(IMessage msg) {
        // The notification is skipped when a chat is open (currentChatUserId is not -1) and its
        // user id, as a string, equals the sender; for example, chat 42 and sender "42".
        if (AppConfig.currentChatUserId == -1 || !msg.sender.equals(String.valueOf(AppConfig.currentChatUserId))) {
            NotificationHelper.getInstance().showNotification(msg);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            try {
                Gson gson = new Gson();
                String data = intent.getStringExtra("custom_push_msg");
                // The default is true, so callers that omit the flag get notifications.
                boolean isShow = intent.getBooleanExtra("is_show_notification", true);
                IMessage msg = gson.fromJson(data, IMessage.class);
                // A message without sendUser is ignored completely: nothing is stored and no
                // contact is added.
                if (msg != null && msg.sendUser != null) {
                    if (!ContactDao.existsByUid(msg.sendUser.uid)) {
                        Contact contact = new Contact();
                        contact.uid = msg.sendUser.uid;
                        contact.sex = msg.sendUser.sex;
                        contact.nickname = msg.sendUser.nickname;
                        contact.faceUrl = msg.sendUser.avatarUrl;
                        contact.birthday = msg.sendUser.birthday;
                        contact.type = 0;
                        ContactDao.insert(contact);
                    }
                    // A repeated msgId is dropped entirely, so the same message arriving again
                    // produces no second record, notification, transfer or call.
                    if (!MessageStore.existsByMsgId(msg.msgId)) {
                        msg.createTime = System.currentTimeMillis();
                        msg.isRead = false;
                        msg.isSend = false;
                        msg.sessionId = msg.sender;
                        msg.status = 2;
                        if (msg.msgType == 1 || msg.msgType == 2) {
                            // The local path is set before saving, so the stored record already
                            // holds it when the transfer is queued.
                            msg.localPath = TransferManager.getInstance().buildLocalPath(msg);
                        }
                        MessageStore.saveMessage(msg, true);

                        // Only recent messages notify. With serverTime at 100,000 ms and a local
                        // time of 125,000 ms, the 25,000 ms gap passes, while a 31,000 ms gap
                        // leaves the message stored silently. Type 6 never notifies here and is
                        // handled by the call screen below.
                        if (msg.msgType != 6 && isShow
                                && PreferenceHelper.isNewMessageNotice(AppConfig.getContext())
                                && System.currentTimeMillis() - msg.serverTime < 30 * 1000) {
                            dispatchMessage(msg);
                        }

                        if (msg.msgType == 1 || msg.msgType == 2) {
                            new TransferManager().enqueue(msg);
                        }
                        // inVoiceCall prevents a second call screen from opening while a call is
                        // active, but the call message is still saved above.
                        if (msg.msgType == 6 && !AppConfig.inVoiceCall) {
                            Intent callIntent = new Intent(this, VoipVoiceCallActivity.class);
                            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            callIntent.putExtra("nickname", msg.sendUser.nickname);
                            callIntent.putExtra("user_id", msg.sendUser.uid);
                            callIntent.putExtra("face_url", msg.sendUser.avatarUrl);
                            callIntent.putExtra("extra_outgoing_call", false);
                            callIntent.putExtra("voip_call_user_type", 1);
                            callIntent.putExtra("msg_id", msg.msgId);
                            startActivity(callIntent);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
