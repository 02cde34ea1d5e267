/*
 * Posts to the logout endpoint with no form fields and reports the server's answer. logout builds
 * the request, sets a longer timeout with one retry, and queues it. parseLogoutResponse passes
 * code 200 to onSuccess, or passes the server's "msg" to onFailure for any other code. Transport
 * errors report network_requests_error and unreadable replies report parser_error.
 */
package com.calnelin.miyuan.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;

/**
 * 退出登录
 */
public class LogoutApi extends ResultCallback<Integer> {

    // 解析退出登录的返回结果
    private void parseLogoutResponse(String result) {
        // Bad JSON, a missing "code", or a missing "msg" on a non-200 code all end in the catch
        // and report parser_error.
        try {
            JsonParser parser = new JsonParser();
            JsonObject dataObject = parser.parse(result).getAsJsonObject();
            int code = dataObject.get("code").getAsInt();

            if (code != 200) {
                String msg = dataObject.get("msg").getAsString();
                onFailure(msg);
                return;
            }

            // The value passed on is always 200, since every other code returned above.
            onSuccess(code);

        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    // 退出登录
    public void logout() {

        try {

            AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.appservice.example/users/logout", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseLogoutResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                }
            });

            // 设置请求超时时间
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));

            // The retry policy set just above allows one retry, and Volley grows the timeout by
            // the multiplier on each retry. So the first attempt waits 20000 ms and the retry
            // 40000 ms before onErrorResponse fires.
            MyApplication.getInstance().getRequestQueue().add(request);

        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
