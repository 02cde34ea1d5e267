// Part of the stand-in for the Yuntongxun ECSDK (IM): sends messages through the stand-in
// server's IM relay (a file body is first uploaded with PUT /im/files/<name>, then the message
// goes to POST /im/send) and downloads the files of received messages. Results are reported on
// the main thread.
package com.yuntongxun.ecsdk;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class ECChatManager {

    public interface OnSendMessageListener {
        void onSendMessageComplete(ECError error, ECMessage message);

        void onProgress(String msgId, int totalByte, int progressByte);
    }

    public interface OnDownloadMessageListener {
        void onDownloadMessageComplete(ECError error, ECMessage message);
    }

    ECChatManager() {
    }

    /**
     * Gives the message an id and the SENDING status at once; when the relay answers, the
     * message gets the server's time and SUCCESS (or FAILED) and the listener is called.
     */
    public void sendMessage(final ECMessage msg, final OnSendMessageListener listener) {
        if (TextUtils.isEmpty(msg.getMsgId())) {
            msg.setMsgId(UUID.randomUUID().toString());
        }
        msg.setMsgStatus(ECMessage.MessageStatus.SENDING);
        Relay.WORKER.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String remoteUrl = null;
                long msgTime = msg.getMsgTime();
                try {
                    JsonObject json = new JsonObject();
                    json.addProperty("msgId", msg.getMsgId());
                    json.addProperty("from", msg.getForm());
                    json.addProperty("to", msg.getTo());
                    json.addProperty("type", msg.getType().name());
                    json.addProperty("userData", msg.getUserData());
                    json.addProperty("msgTime", msg.getMsgTime());
                    code = 200;
                    if (msg.getBody() instanceof ECTextMessageBody) {
                        json.addProperty("text", ((ECTextMessageBody) msg.getBody()).getMessage());
                    } else if (msg.getBody() instanceof ECFileMessageBody) {
                        ECFileMessageBody body = (ECFileMessageBody) msg.getBody();
                        File file = new File(body.getLocalUrl());
                        String name = msg.getMsgId() + "_" + file.getName();
                        JsonObject reply = Relay.call("PUT", "/im/files/" + URLEncoder.encode(name, "UTF-8"),
                                "application/octet-stream", Relay.readAll(new FileInputStream(file)));
                        code = reply.get("code").getAsInt();
                        if (code == 200) {
                            remoteUrl = reply.getAsJsonObject("data").get("url").getAsString();
                        }
                        json.addProperty("fileName", body.getFileName() != null ? body.getFileName() : file.getName());
                        json.addProperty("remoteUrl", remoteUrl);
                        if (body instanceof ECVoiceMessageBody) {
                            json.addProperty("length", ((ECVoiceMessageBody) body).getDuration());
                        }
                    }
                    if (code == 200) {
                        JsonObject reply = Relay.call("POST", "/im/send", "application/json; charset=utf-8",
                                json.toString().getBytes(StandardCharsets.UTF_8));
                        code = reply.get("code").getAsInt();
                        if (code == 200) {
                            msgTime = reply.getAsJsonObject("data").get("msgTime").getAsLong();
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    code = Relay.NETWORK_ERROR;
                }
                final int result = code;
                final String url = remoteUrl;
                final long time = msgTime;
                Relay.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url != null) {
                            ((ECFileMessageBody) msg.getBody()).setRemoteUrl(url);
                        }
                        msg.setMsgTime(time);
                        msg.setMsgStatus(result == 200 ? ECMessage.MessageStatus.SUCCESS : ECMessage.MessageStatus.FAILED);
                        listener.onSendMessageComplete(new ECError(result), msg);
                    }
                });
            }
        });
    }

    public void downloadThumbnailMessage(ECMessage msg, OnDownloadMessageListener listener) {
        downloadMediaMessage(msg, listener);
    }

    /** Fetches the file behind the body's remote URL into the body's local path. */
    public void downloadMediaMessage(final ECMessage msg, final OnDownloadMessageListener listener) {
        final ECFileMessageBody body = (ECFileMessageBody) msg.getBody();
        Relay.WORKER.execute(new Runnable() {
            @Override
            public void run() {
                int code = 200;
                try {
                    byte[] bytes = Relay.get(body.getRemoteUrl());
                    File file = new File(body.getLocalUrl());
                    file.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(bytes);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    code = Relay.NETWORK_ERROR;
                }
                final int result = code;
                Relay.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloadMessageComplete(new ECError(result), msg);
                    }
                });
            }
        });
    }
}
