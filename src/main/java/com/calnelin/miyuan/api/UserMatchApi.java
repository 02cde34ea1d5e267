/*
 * Fetches a list of users from the match endpoint and maps the reply's "data" array to User
 * objects. fetchMatchedUsers posts fixed form fields and queues the request. parseMatchResponse
 * forwards the server's "msg" to onFailure on a non-200 code and otherwise hands the list to
 * onSuccess. Network and queueing errors report network_requests_error, and replies that cannot be
 * parsed report parser_error.
 */
package com.calnelin.miyuan.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.User;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 获取匹配用户接口
 */
public class UserMatchApi extends ResultCallback<List<User>> {

    // 解析匹配的用户列表
    private void parseMatchResponse(String json) {
        try {

            JsonParser parser = new JsonParser();
            JsonObject dataObject = parser.parse(json).getAsJsonObject();

            // A missing "code" throws and goes to the catch as parser_error.
            int code = dataObject.get("code").getAsInt();
            if (code != 200) {
                String msg = dataObject.get("msg").getAsString();
                onFailure(msg);
                return;
            }

            Gson gson = new Gson();
            // The TypeToken keeps the element type so each entry becomes a User rather than a
            // generic map.
            Type type = new TypeToken<List<User>>() {}.getType();
            // Absent or null "data" gives null to onSuccess, while a non-array "data" throws and
            // becomes parser_error.
            List<User> userList = gson.fromJson(dataObject.get("data"), type);
            onSuccess(userList);

        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * Takes no arguments, so every call sends the same request and the caller cannot change the
     * paging values.
     */
    public void fetchMatchedUsers() {
        try {

            AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.appservice.example/users/match", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseMatchResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> map = new HashMap<>();
                    // Both values are constants: "pnum" is always "4" and "pageSize" always "20".
                    map.put("pnum", String.valueOf(4));
                    map.put("pageSize", String.valueOf(20));

                    return map;
                }
            };


            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
