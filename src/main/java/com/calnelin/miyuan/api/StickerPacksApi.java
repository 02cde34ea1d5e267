/*
 * Fetches one page of sticker packs of a numeric type and returns them as a list of StickerPacks.
 * fetchStickerPacks enqueues a POST with paging and type fields and a 20000 ms, one-retry policy.
 * parseStickerPacks logs the raw reply, checks "code" and converts "data" with Gson. Every failure
 * reaches onFailure as text: the network error resource, the server's "msg", or the parser error
 * resource.
 */
package com.calnelin.miyuan.api;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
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
import com.calnelin.miyuan.model.StickerPacks;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerPacksApi extends ResultCallback<List<StickerPacks>> {

    /**
     * All three parameters are ints, so a swapped call compiles. FlowerRecordsApi takes its type
     * first and as a String.
     */
    public void fetchStickerPacks(final int pageNo, final int pageSize, final int type) {

        try {
            AppStringRequest appStringRequest = new AppStringRequest(Request.Method.POST, "https://www.api.backend.example/sticker_packs/list", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseStickerPacks(response);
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
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));
                    // type is sent as decimal text, and no allowed range is checked here.
                    params.put("type", String.valueOf(type));
                    return params;
                }
            };

            // One retry is allowed, and its timeout grows to 40000 ms since Volley adds timeout ×
            // 1.0.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(20000, 1, 1.0f);

            appStringRequest.setRetryPolicy(policy);

            MyApplication.getInstance().getRequestQueue().add(appStringRequest);

        } catch (Exception e) {

            // Only failures while building or enqueuing land here, and they are reported before
            // fetchStickerPacks returns.
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }

    }

    private void parseStickerPacks(String response) {

        try {
            // The full reply body goes to the debug log under the tag "test" on every call, before
            // any parsing.
            Log.d("test", response);
            JsonParser parser = new JsonParser();
            JsonObject responseObj = parser.parse(response).getAsJsonObject();

            int code = responseObj.get("code").getAsInt();

            if (code == 200) {
                Gson gson = new Gson();
                // The TypeToken keeps the StickerPacks element type, so Gson builds typed objects
                // instead of maps.
                Type type = new TypeToken<List<StickerPacks>>() {
                }.getType();
                // An empty array gives an empty list, while a missing or JSON-null "data" passes
                // null to onSuccess.
                List<StickerPacks> stickerPacks = gson.fromJson(responseObj.get("data"), type);
                onSuccess(stickerPacks);
            } else {
                String msg = responseObj.get("msg").getAsString();
                onFailure(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Malformed JSON, a missing "code" or "msg", or a "data" that does not fit the list
            // type all report parser_error.
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }

    }

}
