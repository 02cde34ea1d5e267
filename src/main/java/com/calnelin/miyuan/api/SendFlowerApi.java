/*
 * Sends a flower to a user. sendFlower posts the flower id and the recipient's user id, and
 * parseFlowerResult decodes the "data" of a 200 reply into a SendFlowerResult. The request uses a
 * 20000 ms timeout with one retry. Volley errors, replies with a code other than 200 and malformed
 * replies each reach onFailure as text.
 */
package com.calnelin.miyuan.api;

import com.android.volley.DefaultRetryPolicy;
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
import com.calnelin.miyuan.model.SendFlowerResult;

import java.util.HashMap;
import java.util.Map;

public class SendFlowerApi extends ResultCallback<SendFlowerResult> {

    /**
     * The parameter order is flowerId then userId. Swapping two ints compiles without error, so
     * callers must match this order.
     */
    public void sendFlower(final int flowerId, final int userId) {

        try {
            AppStringRequest appStringRequest = new AppStringRequest(Request.Method.POST, "https://www.api.backend.example/flower/send", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseFlowerResult(response);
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
                    // The recipient goes under "uid" and the flower under "fid".
                    params.put("uid", String.valueOf(userId));
                    params.put("fid", String.valueOf(flowerId));
                    return params;
                }
            };

            // The retry waits up to 40000 ms, because Volley adds timeout × 1.0 to the 20000 ms
            // timeout.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(20000, 1, 1.0f);

            appStringRequest.setRetryPolicy(policy);

            MyApplication.getInstance().getRequestQueue().add(appStringRequest);

        } catch (Exception e) {
            // Reached only if building or enqueuing throws, and it is reported before sendFlower
            // returns.
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }

    }

    private void parseFlowerResult(String response) {


        try {

            JsonParser parser = new JsonParser();
            JsonObject responseObj = parser.parse(response).getAsJsonObject();

            int code = responseObj.get("code").getAsInt();

            if (code == 200) {

                Gson gson = new Gson();
                // get("data") is used rather than getAsJsonObject, so a missing or JSON-null
                // "data" yields a null result instead of an exception. A value that is not an
                // object still throws during conversion.
                SendFlowerResult result = gson.fromJson(responseObj.get("data"), SendFlowerResult.class);
                onSuccess(result);

            } else {
                String msg = responseObj.get("msg").getAsString();
                // A non-200 reply without "msg" throws here and is reported as parser_error.
                onFailure(msg);
            }


        } catch (Exception e) {
            e.printStackTrace();
            // An exception from onSuccess itself is caught here too, so a listener could see both
            // callbacks.
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }

    }

}
