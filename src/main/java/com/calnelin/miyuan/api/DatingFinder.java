/*
 * Looks up one dating entry by id and delivers it as a DatingApply through the inherited
 * ResultCallback. findDating posts the id. parseResponse checks the envelope's code, maps the data
 * object with Gson, and sends any failure to onFailure as a message string.
 */
package com.calnelin.miyuan.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.DatingApply;

import java.util.HashMap;
import java.util.Map;

public class DatingFinder
        extends ResultCallback<DatingApply> {

    private void parseResponse(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(response);
            JsonObject root = element.getAsJsonObject();
            // A body such as {"code":404,"msg":"..."} fails with that msg; only code 200 goes on
            // to read data.
            int status = root.get("code").getAsInt();

            if (status != 200) {
                onFailure(root.get("msg").getAsString());
                return;
            }

            Gson gson = new Gson();
            // fromJson(JsonElement, Class) binds data to DatingApply directly, and Gson ignores
            // JSON fields that DatingApply has no field for.
            DatingApply applyItem = gson.fromJson(root.get("data"), DatingApply.class);
            onSuccess(applyItem);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * 获取交友信息
     * @param id    交友 ID
     */
    public void findDating(final int id) {
        String url = "https://www.api.appservice.example/dating/find";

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
                            // Any VolleyError ends here with the same localized text; the
                            // VolleyError details are discarded.
                            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // An id of 42 becomes the form field id=42; Volley reads it from this map when
                    // it builds the POST body.
                    params.put("id", String.valueOf(id));
                    return params;
                }
            };
            // No custom retry policy is set, unlike DatingListFetcher, so the request keeps the
            // one it was constructed with.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
