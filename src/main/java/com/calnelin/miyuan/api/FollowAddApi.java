/*
 * Posts a uid to the follow-add endpoint and reports the server's outcome. addFollow sends the uid
 * as a form field and queues the request. parseFollowAddResponse passes code 200 to onSuccess and
 * otherwise hands the server's "msg" to onFailure. Network errors and errors while queueing report
 * network_requests_error, while a malformed reply reports parser_error.
 */
package com.calnelin.miyuan.api;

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
 * 添加收藏
 */
public class FollowAddApi extends ResultCallback<Integer> {

    // 解析收藏结果
    private void parseFollowAddResponse(String result) {
        try {

            JsonParser parser = new JsonParser();
            JsonObject dataObject = parser.parse(result).getAsJsonObject();
            // A missing "code" or a reply that is not a JSON object throws here and is reported
            // through the catch as parser_error.
            int code = dataObject.get("code").getAsInt();

            // A non-200 reply without "msg" also throws on the next line and ends as parser_error
            // rather than the server's text.
            if (code != 200) {
                String msg = dataObject.get("msg").getAsString();
                onFailure(msg);
                return;
            }

            onSuccess(code);

        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    // 添加到我的收藏列表
    public void addFollow(final int uid) {

        try {

            AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.appservice.example/follow/add", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseFollowAddResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                }
                // post请求参数
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // uid is sent as its decimal string, e.g. 42 becomes "42".
                    params.put("uid", String.valueOf(uid));

                    return params;
                }
            };

            // Each call queues a fresh request, and repeated calls each deliver their own result
            // to the same callbacks.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
