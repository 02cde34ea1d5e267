/*
 * Logs in with an account and password and turns the server's "data" object into a User. login
 * posts both values as form fields on the shared Volley queue, and the reply goes to
 * parseLoginResponse. That method checks the numeric "code", sends the server's "msg" to onFailure
 * for anything but 200, and otherwise maps "data" with Gson. Transport errors become
 * network_requests_error and malformed replies become parser_error.
 */
package com.calnelin.miyuan.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.User;

import java.util.HashMap;
import java.util.Map;

/**
 * onSuccess receives the mapped User, and onFailure receives a message string taken either from
 * the server or from string resources.
 */
public class LoginApi extends ResultCallback<User> {

    /**
     * 解析登录的 json 数据
     */
    private void parseLoginResponse(String json) {

        try {
            JsonParser parser = new JsonParser();

            JsonObject dataObject = parser.parse(json).getAsJsonObject();

            // If "code" is missing, reading it throws and the attempt is reported as parser_error,
            // not as a server refusal.
            int code = dataObject.get("code").getAsInt();

            // Any code other than 200 stops here with the server's own "msg" text. If that member
            // is missing, the catch reports parser_error instead.
            if (code != 200) {
                String msg = dataObject.get("msg").getAsString();
                onFailure(msg);
                return;
            }

            // If "data" is not an object, this throws and is reported as a parse error. If "data"
            // is absent, this returns null, Gson then returns null, and onSuccess receives null.
            JsonObject userObject = dataObject.getAsJsonObject("data");

            Gson gson = new Gson();
            User user = gson.fromJson(userObject, User.class);

            onSuccess(user);

        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }

    }

    /**
     * 使用 post 方式登录
     */
    public void login(final String account, final String pwd) {
        try {
            AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.appservice.example/users/login", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseLoginResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                }
            }) {

                // post请求参数
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // account and pwd are put into the form as given, without trimming or checks.
                    params.put("account", account);
                    params.put("pwd", pwd);

                    return params;
                }
            };

            // Errors thrown while creating or queueing the request are reported synchronously from
            // login itself as network errors.
            MyApplication.getInstance().getRequestQueue().add(request);

        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
