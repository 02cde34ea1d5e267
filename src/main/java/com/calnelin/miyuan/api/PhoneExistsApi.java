/*
 * Asks the server whether a phone number exists and reports the answer as a Boolean.
 * checkPhoneExists posts the phone and a numeric type, sets a longer timeout, and queues the
 * request. parseExistsResponse forwards "msg" on a non-200 code and otherwise reads "data" as a
 * boolean for onSuccess. Network errors give network_requests_error and unreadable replies give
 * parser_error.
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

import java.util.HashMap;
import java.util.Map;

/**
 * 检查手机号是否存在
 */
public class PhoneExistsApi extends ResultCallback<Boolean> {

    // 解析返回结果
    private void parseExistsResponse(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject dataObject = parser.parse(response).getAsJsonObject();

            // A missing "code" or a non-object reply throws and is reported as parser_error.
            int code = dataObject.get("code").getAsInt();
            if (code != 200) {
                String msg = dataObject.get("msg").getAsString();
                onFailure(msg);
                return;
            }

            // Gson returns a JSON boolean as is and parses a string with Boolean.parseBoolean. So
            // "true" gives true and other text such as "yes" gives false, while an absent "data"
            // throws and ends as parser_error.
            boolean exists = dataObject.get("data").getAsBoolean();
            onSuccess(exists);

        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    // 检查手机号码是否存在
    public void checkPhoneExists(final String phone, final int type) {
        try {

            AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.appservice.example/users/mobile_is_exist", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseExistsResponse(response);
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
                    params.put("phone", phone);
                    // type goes out as a decimal string and is not range-checked here.
                    params.put("type", String.valueOf(type));
                    return params;
                }
            };

            // 设置请求超时时间
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));

            // One retry is allowed: Volley waits 20000 ms, then 40000 ms on the retry, before
            // onErrorResponse runs.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
