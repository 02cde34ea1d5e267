package com.calnelin.miyuan;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Another user's phone: calls the stand-in server as that user's app does, for the tests that
 * need other users to act (sign up, locate, post pictures, send IM messages).
 */
public class OtherDevice {
    /** The user as the server answered the login, with its session id and IM signature. */
    public final JsonObject user;

    private OtherDevice(JsonElement user) {
        this.user = user.getAsJsonObject();
    }

    /** A seed user logs in with the password 123456. */
    public static OtherDevice logIn(String phone) {
        return new OtherDevice(post(null, "/users/login", form("account", phone, "pwd", "123456")));
    }

    /** A new user signs up with QQ. */
    public static OtherDevice signUpWithQq(String openId) {
        return new OtherDevice(post(null, "/users/login_qq", form("openid", openId, "access_token", "t")));
    }

    public int uid() {
        return user.get("uid").getAsInt();
    }

    /** One call of this user's app: a form (see form) or a JSON body. Returns the reply's data. */
    public JsonElement call(String path, String body) {
        return post(user.get("sessionId").getAsString(), path, body);
    }

    /** Sends a text over the IM relay; userData is the JSON the app adds (its sender's info). */
    public void sendText(int to, String text, String userData) {
        call("/im/login", form("userid", String.valueOf(uid()), "sig", user.get("imSig").getAsString(),
                "timestamp", user.get("imTimestamp").getAsString()));
        JsonObject message = new JsonObject();
        message.addProperty("from", String.valueOf(uid()));
        message.addProperty("to", String.valueOf(to));
        message.addProperty("type", "TXT");
        message.addProperty("text", text);
        message.addProperty("userData", userData);
        call("/im/send", message.toString());
    }

    /** The userData of a message, with this user's info as the app sends it. */
    public String senderInfo() {
        JsonObject info = new JsonObject();
        for (String key : new String[]{"uid", "sex", "birthday", "nickname"}) {
            info.add(key, user.get(key));
        }
        info.add("faceUrl", user.get("avatarUrl"));
        JsonObject userData = new JsonObject();
        userData.add("userInfo", info);
        return userData.toString();
    }

    public static String form(String... pairs) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            try {
                out.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return out.toString();
    }

    private static JsonElement post(String sessionId, String path, String body) {
        try {
            String server = RuntimeEnvironment.getApplication().getString(R.string.server_address);
            HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            boolean json = body.startsWith("{") || body.startsWith("[");
            connection.setRequestProperty("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded");
            if (sessionId != null) {
                connection.setRequestProperty("sessionId", sessionId);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                JsonObject reply = new JsonParser().parse(s.next()).getAsJsonObject();
                assertEquals(reply.toString(), 200, reply.get("code").getAsInt());
                return reply.get("data");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
