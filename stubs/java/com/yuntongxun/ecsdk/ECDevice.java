// Stand-in for the Yuntongxun ECSDK (IM), which cannot be had: initialisation, SIG login and
// logout against the stand-in server's IM relay (POST /im/login), and, while logged in, a
// background thread that polls POST /im/poll about once a second and hands each received message
// to the OnChatReceiveListener on the main thread. Every callback runs on the main thread.
package com.yuntongxun.ecsdk;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.yuntongxun.ecsdk.im.ECFileMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import java.io.IOException;

public class ECDevice {
    private static final long POLL_INTERVAL_MS = 1000;

    private static boolean initialized;
    private static final ECChatManager chatManager = new ECChatManager();
    private static OnChatReceiveListener chatReceiveListener;
    private static OnECDeviceConnectListener connectListener;
    /** Each login starts a new session; a poll thread stops when its session is over. */
    private static volatile int session;

    public enum ECConnectState {
        CONNECTING, CONNECT_FAILED, CONNECT_SUCCESS
    }

    public interface InitListener {
        void onInitialized();

        void onError(Exception exception);
    }

    public interface OnECDeviceConnectListener {
        void onConnect();

        void onConnectState(ECConnectState state, ECError error);

        void onDisconnect(ECError error);
    }

    public interface OnLogoutListener {
        void onLogout();
    }

    public static void initial(Context context, final InitListener listener) {
        try {
            Relay.init(context);
            initialized = true;
            Relay.MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitialized();
                }
            });
        } catch (final Exception e) {
            Relay.MAIN.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(e);
                }
            });
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void unInitial() {
        initialized = false;
        session++;
    }

    public static ECChatManager getECChatManager() {
        return chatManager;
    }

    public static void setNotifyOptions(ECNotifyOptions options) {
    }

    public static void setOnChatReceiveListener(OnChatReceiveListener listener) {
        chatReceiveListener = listener;
    }

    public static void setOnDeviceConnectListener(OnECDeviceConnectListener listener) {
        connectListener = listener;
    }

    /** Reports CONNECTING, then CONNECT_SUCCESS (and starts polling) or CONNECT_FAILED. */
    public static void login(final ECInitParams params) {
        final int mySession = ++session;
        reportState(ECConnectState.CONNECTING, 200, mySession);
        Thread thread = new Thread("ECSDK-login") {
            @Override
            public void run() {
                int code;
                try {
                    code = Relay.postForm("/im/login", "userid", params.userid, "sig", params.sig,
                            "timestamp", params.timestamp).get("code").getAsInt();
                } catch (Exception e) {
                    code = Relay.NETWORK_ERROR;
                }
                if (mySession != session) {
                    return;
                }
                if (code == 200) {
                    reportState(ECConnectState.CONNECT_SUCCESS, 200, mySession);
                    poll(mySession, params.userid, params.sig);
                } else {
                    reportState(ECConnectState.CONNECT_FAILED, code, mySession);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    public static void logout(final OnLogoutListener listener) {
        session++;
        Relay.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onLogout();
            }
        });
    }

    /**
     * Runs on the login thread until the session ends. A refused poll (a code other than 200, e.g.
     * 175004 when another device of the account logged in to IM since) ends the session with
     * CONNECT_FAILED and that code; an unreachable relay is retried.
     */
    private static void poll(int mySession, String uid, String sig) {
        while (mySession == session) {
            try {
                JsonObject reply = Relay.postForm("/im/poll", "userid", uid, "sig", sig);
                int code = reply.get("code").getAsInt();
                if (mySession != session) {
                    return;
                }
                if (code != 200) {
                    reportState(ECConnectState.CONNECT_FAILED, code, ++session);
                    return;
                }
                JsonElement data = reply.get("data");
                if (data != null && data.isJsonArray()) {
                    for (JsonElement json : data.getAsJsonArray()) {
                        deliver(toMessage(json.getAsJsonObject()));
                    }
                }
            } catch (IOException e) {
                // The relay is unreachable for now: try again.
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void deliver(final ECMessage msg) {
        Relay.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (chatReceiveListener != null) {
                    chatReceiveListener.OnReceivedMessage(msg);
                }
            }
        });
    }

    private static ECMessage toMessage(JsonObject json) {
        ECMessage msg = ECMessage.createECMessage(ECMessage.Type.valueOf(string(json, "type")));
        msg.setMsgId(string(json, "msgId"));
        msg.setForm(string(json, "from"));
        msg.setTo(string(json, "to"));
        msg.setSessionId(string(json, "from"));
        msg.setUserData(string(json, "userData"));
        msg.setMsgTime(json.has("msgTime") ? json.get("msgTime").getAsLong() : 0);
        msg.setDirection(ECMessage.Direction.RECEIVE);
        msg.setMsgStatus(ECMessage.MessageStatus.SUCCESS);
        if (msg.getType() == ECMessage.Type.TXT) {
            msg.setBody(new ECTextMessageBody(string(json, "text")));
        } else if (msg.getType() == ECMessage.Type.IMAGE) {
            msg.setBody(fileBody(new ECImageMessageBody(), json));
        } else {
            ECVoiceMessageBody voice = fileBody(new ECVoiceMessageBody(), json);
            voice.setDuration(json.has("length") ? json.get("length").getAsInt() : 0);
            msg.setBody(voice);
        }
        return msg;
    }

    private static <T extends ECFileMessageBody> T fileBody(T body, JsonObject json) {
        body.setFileName(string(json, "fileName"));
        body.setRemoteUrl(string(json, "remoteUrl"));
        return body;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A report of a session that a later login or logout has replaced is dropped. */
    private static void reportState(final ECConnectState state, final int code, final int ofSession) {
        Relay.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (connectListener != null && ofSession == session) {
                    connectListener.onConnectState(state, new ECError(code));
                }
            }
        });
    }
}
