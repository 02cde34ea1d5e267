/*
 * Converts between the app's own message records and the cloud messaging SDK's message objects, in
 * both directions. Each send method builds an SDK message whose user data JSON carries a type
 * marker, image or voice details and the sender's own profile. It hands the message to the chat
 * manager and then stores the local record with the returned id, status and time. Incoming
 * messages are parsed back into records, and for images and voices a media download starts.
 * Pending downloads sit in a static map keyed by message id until the download callback either
 * clears them or schedules a retry.
 */
package com.calnelin.miyuan.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.app.NotificationHelper;
import com.calnelin.miyuan.dao.sticker.ContactDao;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.event.MessageNotifier;
import com.calnelin.miyuan.im.model.Contact;
import com.calnelin.miyuan.im.model.IMUserData;
import com.calnelin.miyuan.im.model.IMUserInfo;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.preference.FileUtils;
import com.calnelin.miyuan.preference.Md5Utils;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.preference.StorageDirs;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.OnChatReceiveListener;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECMessageNotify;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;
import com.yuntongxun.ecsdk.im.group.ECGroupNoticeMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主要处理消息的接收和发送的消息回调
 */
public class IMessageHelper implements ECChatManager.OnDownloadMessageListener,
        ECChatManager.OnSendMessageListener, OnChatReceiveListener {


    /**
     * Lazily created singleton. It is also passed as the SDK listener for sends and downloads, so
     * every SDK callback lands on this instance.
     */
    private static IMessageHelper sInstance;

    /**
     * 同步消息的队列
     */
    private static final Map<String, SyncMsgEntry> mSyncMsgEntry = new HashMap<>();


    //获取ECChatManager
    private ECChatManager mChatManager = IMCoreHelper.getECChatManager();

    /**
     * Re-reads the chat manager from the core helper so a send does not use a stale or null
     * manager cached when the singleton was built.
     */
    private void checkChatManager() {
        mChatManager = IMCoreHelper.getECChatManager();
    }

    //检测该联系人是否已经添加
    private void checkContact(IMUserInfo info) {
        // Adds the sender as a local contact only once per uid; a null profile or an already
        // stored uid leaves the contact table unchanged.
        if (info == null)
            return;
        if (ContactDao.existsByUid(info.uid))
            return;

        Contact contact = new Contact();
        contact.uid = info.uid;
        contact.sex = info.sex;
        contact.nickname = info.nickname;
        contact.faceUrl = info.faceUrl;
        contact.birthday = info.birthday;
        contact.type = 0;
        ContactDao.insert(contact);
    }


    /**
     * Creates the instance on first call, and again after destory() has cleared it.
     */
    public static IMessageHelper getInstance() {
        if (null == sInstance) {
            sInstance = new IMessageHelper();
        }
        return sInstance;
    }

    /**
     * 设置用户数据
     */
    private static String getUserData(String msgType, Map<String, String> imageInfo, Map<String, String> voiceIndo) {
        // Builds the JSON user data attached to every outgoing message. The receiver reads msgType
        // to tell location and sticker text messages from plain text, and reads userInfo to create
        // the contact. Null maps or a null msgType are passed through as they are.
        Gson gson = new Gson();

        IMUserData userData = new IMUserData();
        userData.imageInfo = imageInfo;
        userData.voiceIndo = voiceIndo;
        userData.msgType = msgType; //消息类型
        userData.userInfo = getUserInfo();

        return gson.toJson(userData);
    }

    /**
     * 获取自己的用户信息
     */
    private static IMUserInfo getUserInfo() {
        // Copies the logged-in user's profile from AppConfig. It requires a user to be set, since
        // each field is read from AppConfig.getUser().
        IMUserInfo userInfo = new IMUserInfo();
        userInfo.uid = AppConfig.getUser().uid;
        userInfo.sex = AppConfig.getUser().sex;
        userInfo.birthday = AppConfig.getUser().birthday;
        userInfo.faceUrl = AppConfig.getUser().avatarUrl;
        userInfo.signature = AppConfig.getUser().signature;
        userInfo.nickname = AppConfig.getUser().nickname;
        return userInfo;
    }

    /**
     * 接收到消息
     */
    private synchronized IMessage postReceiveMessage(ECMessage msg) {
        // Maps one SDK message to a local record, and for image and voice messages also starts the
        // media download. Any exception, including one from parsing the user data or the numeric
        // fields, makes the method return null, and callers then skip that message.
        IMessage im = null;
        try {
            im = new IMessage();
            im.createTime = System.currentTimeMillis();
            im.serverTime = msg.getMsgTime();
            im.msgId = msg.getMsgId();
            // Status and box type are stored as enum ordinals, so reordering the SDK enums would
            // change what saved rows mean.
            im.status = msg.getMsgStatus().ordinal();
            im.sessionId = msg.getSessionId();
            im.boxType = msg.getDirection().ordinal();
            im.isRead = false; //刚接收的消息未读
            im.isSend = false; //是否发送
            im.sender = msg.getForm();
            Gson gson = new Gson();
            String userData = msg.getUserData();//解析用户数据

            // The user data is the JSON made by getUserData on the sending side; the msgType
            // checks below depend on it.
            IMUserData imUserData = gson.fromJson(userData, IMUserData.class);

            //在创建会话的时候初始化联系人（仅当用户信息属于该消息的发送者）
            if (imUserData.userInfo != null
                    && String.valueOf(imUserData.userInfo.uid).equals(msg.getForm())) {
                checkContact(imUserData.userInfo);
            }

            // A location is sent as a text message whose body is a JSON map of latitude, longitude
            // and address, tagged by the msgType marker in the user data. It is stored as msgType
            // 3.
            if (msg.getType() == ECMessage.Type.TXT && imUserData.msgType != null && imUserData.msgType.equals("msgType://Location")) {

                im.msgType = 3;
                String txt = ((ECTextMessageBody) msg.getBody()).getMessage();
                gson = new Gson();
                Map<String, String> imLoca = gson.fromJson(txt, new TypeToken<Map<String, String>>() {
                }.getType());
                // Coordinates travel as strings made with String.valueOf(double), so "31.2" parses
                // back to 31.2.
                double latitude = Double.parseDouble(imLoca.get("latitude"));
                double longitude = Double.parseDouble(imLoca.get("longitude"));
                im.latitude = latitude;
                im.longitude = longitude;
                im.address = imLoca.get("address");
            } else if (msg.getType() == ECMessage.Type.TXT && imUserData.msgType != null && imUserData.msgType.equals("msgType://Sticker")) {//接收表情

                // A sticker is also a text body holding a JSON map, tagged with its own marker and
                // stored as msgType 4. Its ids are parsed back from strings.
                im.msgType = 4;
                String txt = ((ECTextMessageBody) msg.getBody()).getMessage();
                gson = new Gson();

                Map<String, String> imSticker = gson.fromJson(txt, new TypeToken<Map<String, String>>() {
                }.getType());

                int stickerPackId = Integer.parseInt(imSticker.get("stickerPackId"));
                int stickerId = Integer.parseInt(imSticker.get("stickerId"));

                im.stickerPackId = stickerPackId;
                im.stickerId = stickerId;
                im.stickerUri = imSticker.get("uri");
                im.stickerAnimatedUri = imSticker.get("animatedUri");
                im.stickerPreviewUri = imSticker.get("previewUri");

            } else if (msg.getType() == ECMessage.Type.TXT) {//接收文本消息

                // Plain text is what remains of TXT messages once the two markers are ruled out.
                // It is stored as msgType 0 with the raw body as content.
                im.msgType = 0;
                im.content = ((ECTextMessageBody) msg.getBody()).getMessage();//获取消息的内容
            } else if (msg.getType() == ECMessage.Type.IMAGE) { //图片缩略图
                // Images are stored as msgType 1. The record points at the remote URL and at a
                // local cache path that the thumbnail download will fill.
                im.msgType = 1;
                ECFileMessageBody msgBody = (ECFileMessageBody) msg.getBody();

                Map<String, String> imageInfo = imUserData.imageInfo;
                // Size and GIF flag come from the sender's imageInfo map. Without that map the
                // record keeps its default size and flag.
                if (null != imageInfo) {
                    int imgW = Integer.parseInt(imageInfo.get("img_w"));
                    int imgH = Integer.parseInt(imageInfo.get("img_h"));
                    // The sender writes is_gif as 1 or 0, so any value above zero counts as a GIF.
                    boolean isGif = Integer.parseInt(imageInfo.get("is_gif")) > 0;
                    im.imgW = imgW;
                    im.imgH = imgH;
                    im.isGif = isGif;
                }

                String ext = FileUtils.getFileExtension(msgBody.getRemoteUrl());
                im.fileUrl = msgBody.getRemoteUrl();
                // The file name is the MD5 hex of the message id and the current millisecond plus
                // the extension of the remote URL, so the cached image keeps its format suffix.
                File file = new File(StorageDirs.ensureImageCacheDir(), Md5Utils.md5Hex(msg.getMsgId() + System.currentTimeMillis()) + "." + ext);
                im.localPath = file.getAbsolutePath();

                // The thumbnail URL is set to the remote URL of the image, so the thumbnail
                // download below fetches the remote image itself into localPath.
                ECImageMessageBody requestBody = (ECImageMessageBody) msgBody;

                //下载缩略图原图
                requestBody.setThumbnailFileUrl(requestBody.getRemoteUrl());
                // The SDK writes the download to this path, which is the same path already stored
                // in the record, so the UI can read the file once the download completes.
                msgBody.setLocalUrl(im.localPath);

                if (mSyncMsgEntry != null) {
                    // Registered before the download starts, so that onDownloadMessageComplete can
                    // find the entry for a retry if the first attempt fails.
                    mSyncMsgEntry.put(msg.getMsgId(), new SyncMsgEntry(msg));
                }

                if (mChatManager != null) {
                    // Completion arrives on onDownloadMessageComplete, because this object is
                    // passed as the listener.
                    mChatManager.downloadThumbnailMessage(msg, this);
                }

            } else if (msg.getType() == ECMessage.Type.VOICE) {

                // Voice messages are stored as msgType 2. Duration and file size come from the
                // sender's voiceIndo map when it is present.
                im.msgType = 2;
                ECVoiceMessageBody msgBody = (ECVoiceMessageBody) msg.getBody();

                Map<String, String> voiceInfo = imUserData.voiceIndo;
                if (voiceInfo != null) {
                    int duration = Integer.parseInt(voiceInfo.get("duration"));
                    long fileSize = Long.parseLong(voiceInfo.get("fileSize"));
                    im.duration = duration;
                    im.fileSize = fileSize;
                }

                // Voice files are cached with a fixed .amr extension, named like images by the MD5
                // hex of the message id plus the current millisecond.
                File file = new File(StorageDirs.ensureVoiceCacheDir(), Md5Utils.md5Hex(msg.getMsgId() + System.currentTimeMillis()) + ".amr");
                im.localPath = file.getAbsolutePath();

                msgBody.setLocalUrl(im.localPath);

                if (mSyncMsgEntry != null) {
                    mSyncMsgEntry.put(msg.getMsgId(), new SyncMsgEntry(msg));
                }
                //开始下载语音
                if (mChatManager != null) {
                    // Voice uses the full media download, not the thumbnail download, and
                    // retryDownload follows the same split by type.
                    mChatManager.downloadMediaMessage(msg, this);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Returning null tells OnReceivedMessage and onReceiveOfflineMessage to drop this
            // message instead of saving a half-filled record.
            return null;
        }
        return im;
    }

    /**
     * 重试同步消息队列
     */
    private void retryDownload(SyncMsgEntry syncMsgEntry) {
        // Re-issues a failed download. The caller has already removed the entry from the map, so
        // it returns without re-adding it when the message is missing or the limit is reached, and
        // the message is then no longer tracked.
        if (null == syncMsgEntry) return;
        if (null == syncMsgEntry.msg) return;
        if (syncMsgEntry.isRetryLimit()) return;
        // Worked count: the entry starts at 1. The first failure raises it to 2 and retries, and
        // the second raises it to 3 and retries. On the third failure isRetryLimit is true, so at
        // most three attempts are made.
        syncMsgEntry.increase();
        if (mChatManager != null) {
            if (syncMsgEntry.msg.getType() == ECMessage.Type.IMAGE)
                mChatManager.downloadThumbnailMessage(syncMsgEntry.msg, this);
            else
                mChatManager.downloadMediaMessage(syncMsgEntry.msg, this);
        }
        // Puts the entry back so that the next completion callback for this id can find it.
        mSyncMsgEntry.put(syncMsgEntry.msg.getMsgId(), syncMsgEntry);
    }

    /**
     * 发送图片消息
     */
    public static long sendImageMessage(IMessage msg) {
        // Sends the picture at msg.localPath. It returns the stored row id, or -1 if the send or
        // the save throws.
        long id = -1L;
        ECMessage message = ECMessage.createECMessage(ECMessage.Type.IMAGE);
        message.setForm(String.valueOf((AppConfig.getUser().uid)));
        message.setMsgTime(System.currentTimeMillis());
        message.setTo(msg.recipients);
        message.setSessionId(msg.sessionId);
        message.setDirection(ECMessage.Direction.SEND);
        ECImageMessageBody body = new ECImageMessageBody();
        body.setFileName(msg.fileName);
        body.setFileExt(FileUtils.getFileExtension(msg.fileName));
        body.setLocalUrl(msg.localPath);
        message.setBody(body);

        Map<String, String> imageInfo = new HashMap<>();
        imageInfo.put("img_w", String.valueOf(msg.imgW));
        imageInfo.put("img_h", String.valueOf(msg.imgH));
        // The thumbnail key holds the id the message has before it is sent.
        imageInfo.put("thumbnail", message.getMsgId());
        imageInfo.put("is_gif", String.valueOf(msg.isGif ? 1 : 0));

        String userData = getUserData(null, imageInfo, null);
        message.setUserData(userData);
        try {
            //发送消息
            getInstance().mChatManager.sendMessage(message, getInstance());
            // If the SDK left the id empty, a generated UUID is used, so the stored record always
            // has a key.
            if (TextUtils.isEmpty(message.getMsgId())) {
                message.setMsgId(AppConfig.generateUuid());
            }

            // The id, status and server time are copied back after sendMessage, so the stored row
            // matches the values that onSendMessageComplete later updates by id.
            msg.msgId = message.getMsgId();
            msg.status = message.getMsgStatus().ordinal();
            msg.serverTime = message.getMsgTime();
            //保存消息到数据库
            id = MessageStore.saveMessage(msg, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * 发送定位消息
     */
    public static long sendLocationMessage(IMessage msg) {

        // Sends a location as a JSON text body plus the Location marker, the same format that
        // postReceiveMessage parses. Exceptions are not caught here and reach the caller.
        ECMessage message = ECMessage.createECMessage(ECMessage.Type.TXT);
        message.setForm(String.valueOf((AppConfig.getUser().uid)));
        message.setMsgTime(System.currentTimeMillis());
        message.setTo(msg.recipients);
        message.setSessionId(msg.sessionId);
        message.setDirection(ECMessage.Direction.SEND);

        Map<String, String> imLoca = new HashMap<>();
        imLoca.put("latitude", String.valueOf(msg.latitude));
        imLoca.put("longitude", String.valueOf(msg.longitude));
        imLoca.put("address", msg.address);

        ECTextMessageBody msgText = new ECTextMessageBody(new Gson().toJson(imLoca));
        message.setBody(msgText);

        // The user data carries the marker; without it the receiver would show the JSON as plain
        // text.
        message.setUserData(getUserData("msgType://Location", null, null));

        // Uses the cached chat manager field without refreshing it first, unlike sendMessage.
        getInstance().mChatManager.sendMessage(message, getInstance());

        if (TextUtils.isEmpty(message.getMsgId())) {
            message.setMsgId(AppConfig.generateUuid());
        }

        msg.msgId = message.getMsgId();
        msg.status = message.getMsgStatus().ordinal();
        msg.serverTime = message.getMsgTime();
        //保存消息到数据库
        return MessageStore.saveMessage(msg, true);

    }

    /**
     * 发送普通消息
     */
    public static long sendMessage(IMessage msg) {
        // Sends plain text from msg.content. It returns the stored row id, or -1 for a null
        // message or any exception.
        if (null != msg) {
            try {

                ECMessage message = ECMessage.createECMessage(ECMessage.Type.TXT);
                message.setForm(String.valueOf((AppConfig.getUser().uid)));
                message.setMsgTime(System.currentTimeMillis());
                message.setTo(msg.recipients);
                message.setSessionId(msg.sessionId);
                message.setDirection(ECMessage.Direction.SEND);
                message.setUserData(getUserData(null, null, null));

                ECTextMessageBody msgText = new ECTextMessageBody(msg.content);
                message.setBody(msgText);


                // Refreshes the chat manager before sending, so a manager set up after this
                // singleton was created is still used.
                getInstance().checkChatManager();
                getInstance().mChatManager.sendMessage(message, getInstance());
                if (TextUtils.isEmpty(message.getMsgId())) {
                    message.setMsgId(AppConfig.generateUuid());
                }

                msg.msgId = message.getMsgId();
                msg.status = message.getMsgStatus().ordinal();
                msg.serverTime = message.getMsgTime();

                //保存消息到数据库
                return MessageStore.saveMessage(msg,true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for a null msg or after a caught exception.
        return -1L;
    }

    /**
     * 发送表情
     */
    public static long sendStickerMessage(IMessage msg) {
        // Sends a sticker as a JSON map of pack id, sticker id and three URIs under the Sticker
        // marker. Ids go as strings and are parsed back with Integer.parseInt on receipt.
        ECMessage message = ECMessage.createECMessage(ECMessage.Type.TXT);
        message.setForm(String.valueOf((AppConfig.getUser().uid)));
        message.setMsgTime(System.currentTimeMillis());
        message.setTo(msg.recipients);
        message.setSessionId(msg.sessionId);
        message.setDirection(ECMessage.Direction.SEND);

        Map<String, String> imSticker = new HashMap<>();
        imSticker.put("stickerPackId", String.valueOf(msg.stickerPackId));
        imSticker.put("stickerId", String.valueOf(msg.stickerId));
        imSticker.put("uri", msg.stickerUri);
        imSticker.put("animatedUri", msg.stickerAnimatedUri);
        imSticker.put("previewUri", msg.stickerPreviewUri);

        ECTextMessageBody msgText = new ECTextMessageBody(new Gson().toJson(imSticker));
        message.setBody(msgText);

        message.setUserData(getUserData("msgType://Sticker", null, null));

        getInstance().mChatManager.sendMessage(message, getInstance());

        if (TextUtils.isEmpty(message.getMsgId())) {
            message.setMsgId(AppConfig.generateUuid());
        }

        msg.msgId = message.getMsgId();
        msg.status = message.getMsgStatus().ordinal();
        msg.serverTime = message.getMsgTime();
        //保存消息到数据库
        return MessageStore.saveMessage(msg, true);
    }

    /**
     * 发送语音消息
     */
    public static long sendVoiceMessage(IMessage msg) {
        // Sends the recorded voice file at msg.localPath. Duration and size are set both on the
        // SDK body and in the voiceIndo map that the receiver reads.
        ECMessage message = ECMessage.createECMessage(ECMessage.Type.VOICE);
        message.setForm(String.valueOf((AppConfig.getUser().uid)));
        message.setMsgTime(System.currentTimeMillis());
        message.setTo(msg.recipients);
        message.setSessionId(msg.sessionId);
        message.setDirection(ECMessage.Direction.SEND);

        File file = new File(msg.localPath);
        // The voice body wraps the local file directly.
        ECVoiceMessageBody msgBody = new ECVoiceMessageBody(file, 0);
        msgBody.setDuration(msg.duration);
        msgBody.setLength(msg.fileSize);
        message.setBody(msgBody);

        Map<String, String> info = new HashMap<>();
        info.put("duration", String.valueOf(msg.duration));
        info.put("fileSize", String.valueOf(msg.fileSize));
        String userData = getUserData(null, null, info);
        message.setUserData(userData);

        getInstance().mChatManager.sendMessage(message, getInstance());

        if (TextUtils.isEmpty(message.getMsgId())) {
            message.setMsgId(AppConfig.generateUuid());
        }

        msg.msgId = message.getMsgId();
        msg.status = message.getMsgStatus().ordinal();
        msg.serverTime = message.getMsgTime();
        //保存消息到数据库
        return MessageStore.saveMessage(msg, true);
    }

    //显示消息通知
    private void showNotification(IMessage im) {

        // A currentChatUserId of -1 means the sender is not compared, so a notification is shown
        // for every message.
        if (AppConfig.currentChatUserId == -1) {
            NotificationHelper.getInstance().showNotification(im);
        } else {
            // Otherwise a notification is shown unless the sender id string equals the id of the
            // user currently being chatted with.
            if (!im.sender.equals((String.valueOf(AppConfig.currentChatUserId)))) {
                NotificationHelper.getInstance().showNotification(im);
            }
        }

    }

    @Override
    public void OnReceiveGroupNoticeMessage(ECGroupNoticeMessage message) {

    }

    /**
     * Online receive path: the message is parsed, stored and then possibly notified. A null result
     * from postReceiveMessage skips both storing and notifying.
     */
    @Override
    public void OnReceivedMessage(ECMessage msg) {
        if (null != msg) {
            try {
                //接收消息到数据库
                IMessage im = postReceiveMessage(msg);

                if (null != im) {
                    // The message is saved before the notification so that the stored record
                    // exists when the notification is shown.
                    MessageStore.saveMessage(im, true);


                    //判断是否屏蔽通知
                    if (PreferenceHelper.isNewMessageNotice(AppConfig.getContext())) {
                        //如果正在与该发送者聊天，则不需要显示Notification
                        showNotification(im);
                    }

                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Drops the chat manager and the singleton, and clears all pending download entries, so later
     * download failures for them are not retried.
     */
    public void destory() {
        mChatManager = null;
        sInstance = null;
        if (null != mSyncMsgEntry) {
            mSyncMsgEntry.clear();
        }
    }

    @Override
    public void onDownloadMessageComplete(ECError error, ECMessage msg) {
        // Code 200 is treated as success. On success the sync entry is removed from the map.
        if (error.errorCode == 200) {
            // Listeners are told by message id, and the file is already at the local path that was
            // set on receipt.
            mSyncMsgEntry.remove(msg.getMsgId());
            // 更新界面，替换缩略图
            MessageNotifier.getInstance().notifyDownloadComplete(msg.getMsgId());
        } else {
            // 重试一定次数
            SyncMsgEntry syncMsgEntry = mSyncMsgEntry.remove(msg.getMsgId());
            // An entry is found only for downloads this class started, so callbacks for other
            // messages are ignored.
            if (syncMsgEntry != null) {
                retryDownload(syncMsgEntry);
            }
        }
    }

    @Override
    public int onGetOfflineMessage() {
        return -1;
    }

    @Override
    public void onOfflineMessageCount(int count) {

    }

    @Override
    public void onProgress(String msgId, int totalByte, int progressByte) {

    }

    @Override
    public void onReceiveDeskMessage(ECMessage msg) {

    }

    @Override
    public void onReceiveMessageNotify(ECMessageNotify notice) {
    }


    //接收离线消息
    @Override
    public void onReceiveOfflineMessage(List<ECMessage> list) {
        // Offline messages are parsed one by one and saved in a single batch. Unlike the online
        // path, they trigger no notifications.
        try {

            List<IMessage> ims = new ArrayList<>();
            for (ECMessage msg : list) {
                // Messages that fail to parse are left out of the batch instead of aborting it.
                IMessage im = postReceiveMessage(msg);
                if (null != im) {
                    ims.add(im);
                }
            }
            //保存离线消息到数据库
            MessageStore.saveMessages(ims);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onReceiveOfflineMessageCompletion() {

    }

    /**
     * Updates the stored status of the sent message by its id, then passes the SDK error and
     * message on to listeners.
     */
    @Override
    public void onSendMessageComplete(ECError error, ECMessage msg) {
        if (null != msg && null != msg) {

            //更新发送消息的状态
            MessageStore.updateStatus(msg.getMsgId(), msg.getMsgStatus().ordinal());

            // Listeners receive the error object unchanged, so a failed send reaches the UI with
            // its error code.
            MessageNotifier.getInstance().notifySendComplete(error, msg);
        }
    }

    @Override
    public void onServicePersonVersion(int version) {

    }

    @Override
    public void onSoftVersion(String version, int mode) {

    }


    /**
     * 记录此时的未下载的消息重新同步
     */
    public class SyncMsgEntry {
        /**
         * The original SDK message is kept so that a retry can re-issue the same download with its
         * local path already set.
         */
        ECMessage msg;
        /**
         * Starts at 1 because the first download counts as one attempt.
         */
        private int retryCount = 1;

        public SyncMsgEntry(ECMessage msg) {
            this.msg = msg;
        }

        /**
         * Called once per retry, before the new download is issued.
         */
        public void increase() {
            retryCount++;
        }

        /**
         * 允许最多下载3次
         */
        public boolean isRetryLimit() {
            // True from the third attempt onward, which stops further retries.
            return retryCount >= 3 ? true : false;
        }
    }
}
