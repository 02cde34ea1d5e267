/*
 * Fetches one page of dating entries of a given type and delivers them as a List<DatingApply>
 * through the inherited ResultCallback. fetchDatingList posts type, pageNo and pageSize with a
 * 20-second first timeout. parseResponse reads the envelope's code and, for 200, converts the data
 * array with a TypeToken. DatingFinder maps the same DatingApply model from a single data object
 * instead.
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
import com.calnelin.miyuan.model.DatingApply;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatingListFetcher
        extends ResultCallback<List<DatingApply>> {

    private void parseResponse(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(response);
            JsonObject root = element.getAsJsonObject();
            int status = root.get("code").getAsInt();

            if (status != 200) {
                // Non-200 codes pass the server's msg to the caller unchanged.
                onFailure(root.get("msg").getAsString());
                return;
            }

            Gson gson = new Gson();
            // The TypeToken keeps the element type at runtime; with a raw List class, Gson would
            // fill the list with maps instead of DatingApply objects.
            TypeToken<List<DatingApply>> token = new TypeToken<List<DatingApply>>(){};
            List<DatingApply> list =
                    gson.fromJson(root.get("data"), token.getType());
            onSuccess(list);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * 获取交友列表
     * @param type          交友类型
     * @param pageNo        页码
     * @param pageSize      每页大小
     */
    public void fetchDatingList(final String type, final int pageNo, final int pageSize) {
        String url = "https://www.api.appservice.example/dating/list";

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
                            // Reached after the retry is used up or on an error Volley does not
                            // retry; the caller sees only network_requests_error.
                            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));
                    // pageNo 3 and pageSize 10 are sent as "3" and "10"; type is sent exactly as
                    // given, with no check on its value.
                    params.put("type", type);
                    return params;
                }
            };
            // The timeout grows by itself times 1.0 on the one retry, so the two attempts wait
            // 20000 ms and 40000 ms.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,
                    1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
