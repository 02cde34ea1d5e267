/*
 * Fetches one page of the follow list and converts the reply's "data" array into Follow objects.
 * fetchFollowList posts the page number and size. parseFollowListResponse checks the numeric
 * "code" and hands the server's "msg" to onFailure when it is not 200; otherwise it gives the
 * converted list to onSuccess. Network and request-building errors report network_requests_error,
 * and malformed replies report parser_error.
 */
package com.calnelin.miyuan.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.Follow;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的收藏列表
 */
public class FollowListApi extends ResultCallback<List<Follow>> {

    // 解析我的收藏列表
    private void parseFollowListResponse(String json) {
        try {

            JsonParser parser = new JsonParser();
            JsonObject dataObject = parser.parse(json).getAsJsonObject();
            // A missing "code" throws and is reported as parser_error, not as a server refusal.
            int code = dataObject.get("code").getAsInt();

            if (code != 200) {
                String msg = dataObject.get("msg").getAsString();
                onFailure(msg);
                return;
            }

            Gson gson = new Gson();
            // The TypeToken carries the full List<Follow> type so Gson builds Follow elements
            // rather than generic maps.
            Type dataType = new TypeToken<List<Follow>>() {}.getType();

            // An absent or JSON-null "data" yields null rather than an empty list, and an empty
            // array yields an empty list. If "data" is not an array, Gson throws and the catch
            // reports parser_error.
            List<Follow> followList = gson.fromJson(dataObject.get("data"), dataType);

            onSuccess(followList);

        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * pageNo and pageSize are sent unchanged as decimal strings, and no range is checked here, so
     * zero or negative values pass through as they are.
     */
    public void fetchFollowList(final int pageNo, final int pageSize) {

        try {
            AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.appservice.example/follow/list", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseFollowListResponse(response);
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
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));

                    return params;
                }
            };

            // Queueing returns at once, and the page arrives later through the listener.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
