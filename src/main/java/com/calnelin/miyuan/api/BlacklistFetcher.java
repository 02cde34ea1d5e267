/*
 * Pages through the blacklist entries held by the server and delivers each page through the
 * inherited ResultCallback. fetchBlacklist posts pageNo and pageSize with a 20-second first
 * timeout. parseResponse accepts the envelope only when code is 200 and converts its data array
 * into a List<Blacklist>. Failures are split into server messages, parser_error and
 * network_requests_error.
 */
package com.calnelin.miyuan.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.Blacklist;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlacklistFetcher
        extends ResultCallback<List<Blacklist>> {

    private void parseResponse(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(response);
            JsonObject root = element.getAsJsonObject();
            // get("code") returns null when the field is absent, and calling getAsInt on that null
            // throws into the catch below.
            int status = root.get("code").getAsInt();

            if (status != 200) {
                onFailure(root.get("msg").getAsString());
                return;
            }

            Gson gson = new Gson();
            TypeToken<List<Blacklist>> token = new TypeToken<List<Blacklist>>(){};
            // An empty data array yields an empty list that still goes to onSuccess, so an empty
            // page counts as a success, not a failure.
            List<Blacklist> blacklist =
                    gson.fromJson(root.get("data"), token.getType());
            onSuccess(blacklist);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * 获取黑名单
     * @param pageNo        页码
     * @param pageSize      每页大小
     */
    public void fetchBlacklist(final int pageNo, final int pageSize) {
        String url = "https://www.api.appservice.example/blacklist/list";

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
                            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Page values are sent as given with no bounds check, so a pageNo of 0 or a
                    // negative pageSize reaches the server unchanged.
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));
                    return params;
                }
            };
            // One retry with multiplier 1.0 doubles the wait: 20000 ms on the first attempt and
            // 40000 ms on the second, then the error listener runs.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,
                    1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
