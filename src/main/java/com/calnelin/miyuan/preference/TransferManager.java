package com.calnelin.miyuan.preference;

import android.os.Handler;
import android.os.Looper;

import com.calnelin.miyuan.api.OssDownloadTask;
import com.calnelin.miyuan.event.MessageNotifier;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.network.OssConfig;

import java.io.File;

/**
 * Fetches the image or voice file of a pushed message from OSS into the message's local path.
 * Downloads run on the OSS client's own threads; when one is complete the open chat refreshes
 * that message, as after an IM download.
 */
public class TransferManager {
    private static TransferManager instance;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static TransferManager getInstance() {
        if (instance == null) {
            instance = new TransferManager();
        }
        return instance;
    }

    /**
     * A new file name in the voice folder (.amr) for voice messages (type 2), else in the image
     * folder with the extension of the remote file.
     */
    public String buildLocalPath(IMessage msg) {
        String name = Md5Utils.md5Hex(msg.msgId + System.currentTimeMillis());
        if (msg.msgType == 2) {
            return new File(StorageDirs.ensureVoiceCacheDir(), name + ".amr").getAbsolutePath();
        }
        return StorageDirs.ensureImageCacheDir() + name + "." + FileUtils.getFileExtension(msg.fileUrl);
    }

    /**
     * fileUrl holds the object key, or a URL ending in /bucket/key. A failed download leaves the
     * message showing fileUrl.
     */
    public void enqueue(IMessage msg) {
        String key = msg.fileUrl;
        int bucketIndex = key.indexOf("/" + OssConfig.bucketName + "/");
        if (bucketIndex >= 0) {
            key = key.substring(bucketIndex + OssConfig.bucketName.length() + 2);
        }
        new OssDownloadTask() {
            @Override
            public void onSuccess(final IMessage message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MessageNotifier.getInstance().notifyDownloadComplete(message.msgId);
                    }
                });
            }
        }.downloadFile(OssConfig.bucketName, key, msg);
    }
}
