/*
 * Files a report against a user by posting the user id and free-text content, and reports whether
 * the server accepted it. submitReport enqueues the request on the shared queue without its own
 * retry policy. parseResponse reads only "code" and, on failure, "msg".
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

public class ReportApi extends ResultCallback<Integer> {

    public void submitReport(final int uid,final String content) {

        try {

            AppStringRequest stringRequest = new AppStringRequest(Request.Method.POST, "https://www.api.backend.example/report/add", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // uid is sent as decimal text, and no check here rejects zero or negative ids.
                    params.put("uid", String.valueOf(uid));
                    // content is passed through unchanged, with no length or emptiness check.
                    params.put("content", content);
                    return params;
                }
            };
            // Returns at once, and the outcome arrives later through onSuccess or onFailure.
            MyApplication.getInstance().getRequestQueue().add(stringRequest);

        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }

    }


    private void parseResponse(String response) {

        try {

            JsonParser parser = new JsonParser();
            JsonObject responseObj = parser.parse(response).getAsJsonObject();

            int code = responseObj.get("code").getAsInt();

            if (code == 200) {
                // Passes the code itself, which is always 200 on this branch, so the Integer
                // carries no further data.
                onSuccess(code);
            } else {
                String msg = responseObj.get("msg").getAsString();
                // Any non-200 code, such as 400 or 500, is treated alike, and only the server's
                // text is passed on.
                onFailure(msg);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Malformed JSON or a missing "code" or "msg" all collapse into the one parser_error
            // message.
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }

    }

}
