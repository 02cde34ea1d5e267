/*
 * Fetches one page of app entries and delivers them through the inherited ResultCallback hooks.
 * fetchAppList queues a POST with pageNo and pageSize form fields. The response listener passes
 * the body to parseResponse, which reads the code field of the JSON envelope and converts data
 * into a List<AppList> only when code is 200. Server errors reach the caller as the server's msg,
 * unreadable bodies as parser_error, and transport errors as network_requests_error.
 */
package com.calnelin.miyuan.api;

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
import com.calnelin.miyuan.model.AppList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListFetcher
        extends ResultCallback<List<AppList>> {

    private void parseResponse(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(response);
            JsonObject root = element.getAsJsonObject();
            int status = root.get("code").getAsInt();

            // A code such as 401 stops here with the server's msg; if msg is missing, the
            // NullPointerException falls to the catch and parser_error is sent instead.
            if (status != 200) {
                onFailure(root.get("msg").getAsString());
                return;
            }

            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the List<AppList> element type at runtime, so
            // Gson builds AppList objects rather than maps.
            TypeToken<List<AppList>> token = new TypeToken<List<AppList>>(){};
            List<AppList> apps = gson.fromJson(root.get("data"), token.getType());
            onSuccess(apps);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * 获取应用列表
     * @param pageNo        页码
     * @param pageSize      每页大小
     */
    public void fetchAppList(final int pageNo, final int pageSize) {
        String url = "https://www.api.appservice.example/app_list/get_app_list";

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
                    // Volley calls getParams when encoding the POST body; pageNo 2 and pageSize 20
                    // go out as the strings "2" and "20".
                    Map<String, String> params = new HashMap<>();
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));
                    return params;
                }
            };
            // No retry policy is set, so this request keeps the policy it was built with; the call
            // returns at once and the outcome arrives later through the listeners.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
