/*
 * Sends feedback text to the server as a POST form and reports the server's outcome.
 * submitFeedback queues the request, and parseFeedbackResponse reads the numeric "code". It passes
 * 200 to onSuccess, or passes the server's "msg" to onFailure for any other code. Transport errors
 * and failures while building the request both become the network_requests_error message.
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
 * 用户反馈
 */
public class FeedbackApi extends ResultCallback<Integer> {

    // 反馈结果
    private void parseFeedbackResponse(String json) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject dataObject = parser.parse(json).getAsJsonObject();
            int code = dataObject.get("code").getAsInt();

            // Only 200 counts as success. If a non-200 reply has no "msg", reading it throws and
            // the catch reports parser_error instead.
            if (code != 200) {
                String msg = dataObject.get("msg").getAsString();
                onFailure(msg);
                return;
            }

            // The value passed on is always 200 here, since any other code returned above.
            onSuccess(code);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    // 用户反馈
    public void submitFeedback(final String content) {

        try {

            AppStringRequest request =  new AppStringRequest(Request.Method.POST, "https://www.api.appservice.example/feedback//add", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseFeedbackResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                }
            }) {

                // post 请求参数
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    // content is sent as the only form field, exactly as the caller passed it.
                    params.put("content", content);

                    return params;
                }
            };

            // The request runs asynchronously, so this method returns before the reply is handled.
            // Only an exception while building or queueing reports failure from inside this call.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
