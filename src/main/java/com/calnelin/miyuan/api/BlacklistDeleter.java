/*
 * Asks the server to remove one user from the blacklist and reports the outcome through the
 * inherited ResultCallback<Integer>. deleteBlacklistUser posts the uid. parseResponse checks only
 * the envelope's code, so no data is read and a success carries the status code itself.
 */
package com.calnelin.miyuan.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class BlacklistDeleter
        extends ResultCallback<Integer> {

    private void parseResponse(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(response);
            JsonObject root = element.getAsJsonObject();
            int status = root.get("code").getAsInt();

            if (status != 200) {
                // The server's msg, such as a refusal text, is passed through unchanged; a missing
                // msg turns into parser_error through the catch.
                onFailure(root.get("msg").getAsString());
                return;
            }

            // status can only be 200 here because every other value returned above, so callers
            // receive the Integer 200 on success.
            onSuccess(status);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * 删除黑名单用户
     * @param uid        用户 ID
     */
    public void deleteBlacklistUser(final int uid) {
        String url = "https://www.api.appservice.example/blacklist/delete";

        try {
            AppStringRequest request = new AppStringRequest(
                    Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Every VolleyError, whether a timeout or an HTTP error status, maps
                            // to the same network_requests_error text.
                            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // A uid of 1005 is encoded as the form field uid=1005 when Volley reads
                    // getParams.
                    params.put("uid", String.valueOf(uid));
                    return params;
                }
            };
            // The request keeps the retry policy it already has; no custom timeout is applied for
            // deletes.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
