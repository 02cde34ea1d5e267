/*
 * Posts a dating preset (message, project, two timestamps, address and coordinates) as form fields
 * to the backend's preset endpoint through the application's shared request queue, then turns the
 * JSON reply into a callback. A reply whose "code" is 200 yields onSuccess with an empty string,
 * and no other field of that reply is read. The request is built and enqueued on the calling
 * thread, and the listeners run later, when Volley delivers the reply or an error.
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
 * Reports a failure (a network error or an error reply) through onFailure with its message.
 */
public class DatingPresetApi extends ResultCallback<String> {

    public void createDatingPreset(final String message, final String project, final long datingTime, final long createTime, final String address, final double longitude, final double latitude) {

        try {

            AppStringRequest appStringRequest = new AppStringRequest(Request.Method.POST, "https://www.api.backend.example/dating/preset", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Text that is not a JSON object, or one that lacks "code" or has a
                        // non-numeric "code", throws here and ends in the catch below.
                        JsonObject jo = new JsonParser().parse(response).getAsJsonObject();
                        if (jo.get("code").getAsInt() == 200) {
                            onSuccess("");
                        } else {
                            // An error reply without "msg" throws at this point, so it is reported
                            // with the parser_error text rather than a server message.
                            onFailure(jo.get("msg").getAsString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every Volley error (timeout, no connection, or a status outside 200 to 299)
                    // maps to one fixed network message, and the VolleyError details are dropped.
                    onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                }
            }) {
                @Override
                protected Map<String, String> getParams() {

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("leave_message", message);
                    params.put("project", project);
                    // Timestamps go out as decimal text, so a long of 1500 becomes "1500".
                    params.put("dating_time", String.valueOf(datingTime));
                    params.put("create_time", String.valueOf(createTime));
                    params.put("address", address);
                    // String.valueOf on a double uses Double.toString, so 116.4 is sent as "116.4"
                    // but 0.00005 is sent in exponent form as "5.0E-5".
                    params.put("longitude", String.valueOf(longitude));
                    params.put("latitude", String.valueOf(latitude));
                    return params;
                }
            };

            // Sets a 20000 ms initial timeout, one retry and a backoff multiplier of 1.0. On a
            // retry Volley adds timeout × multiplier, so the second attempt waits up to 40000 ms.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(20000, 1, 1.0f);

            appStringRequest.setRetryPolicy(policy);

            MyApplication.getInstance().getRequestQueue().add(appStringRequest);

        } catch (Exception e) {
            // Only exceptions thrown while building or enqueuing the request reach here, and they
            // are reported before createDatingPreset returns.
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }

    }

}
