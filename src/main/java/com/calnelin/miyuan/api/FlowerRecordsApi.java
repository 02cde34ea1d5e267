/*
 * Fetches one page of flower records of a given type and delivers them as a list. requestRecords
 * enqueues a POST with the type and paging fields, and the reply goes to parseRecords.
 * parseRecords checks "code" and either converts "data" into FlowerRecord objects for onSuccess or
 * passes "msg" to onFailure. Volley errors and exceptions while starting the request report the
 * network_requests_error text, and malformed replies report parser_error.
 */
package com.calnelin.miyuan.api;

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
import com.calnelin.miyuan.model.FlowerRecord;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowerRecordsApi extends ResultCallback<List<FlowerRecord>> {

    public void requestRecords(final String type, final int pageNo, final int pageSize) {

        try {
            AppStringRequest appStringRequest = new AppStringRequest(Request.Method.POST, "https://www.api.backend.example/flower/record", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseRecords(response);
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
                    params.put("type", type);
                    // pageNo and pageSize are sent exactly as given, with no range check, so zero
                    // or negative values reach the server unchanged.
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));
                    return params;
                }
            };

            // The same 20000 ms, one-retry policy as the preset and flower-sending requests, so
            // the retry may wait up to 40000 ms.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(20000, 1, 1.0f);

            appStringRequest.setRetryPolicy(policy);

            MyApplication.getInstance().getRequestQueue().add(appStringRequest);

        } catch (Exception e) {
            // Reached only when building or enqueuing throws, and the failure is reported before
            // requestRecords returns.
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parseRecords(String response) {

        try {

            JsonParser parser = new JsonParser();
            JsonObject responseObj = parser.parse(response).getAsJsonObject();

            int code = responseObj.get("code").getAsInt();

            if (code == 200) {

                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic element type at run time. A
                // raw List.class would make Gson fill the list with maps instead of FlowerRecord
                // objects.
                Type type = new TypeToken<List<FlowerRecord>>() {
                }.getType();
                // An empty array gives an empty list. A missing or JSON-null "data" gives null,
                // which is passed to onSuccess as is.
                List<FlowerRecord> records = gson.fromJson(responseObj.get("data"), type);
                onSuccess(records);

            } else {
                String msg = responseObj.get("msg").getAsString();
                onFailure(msg);
            }


        } catch (Exception e) {
            // Catches malformed JSON, a missing "code" or "msg", and "data" that does not fit the
            // list type. An exception thrown by onSuccess or onFailure also lands here, after
            // which onFailure runs with parser_error.
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }


    }

}
