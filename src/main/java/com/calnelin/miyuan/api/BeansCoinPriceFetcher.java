/*
 * Loads the list of BeansCoin price entries and hands it to the inherited ResultCallback.
 * fetchBeansCoinPrices queues a POST with no form parameters. parseResponse then checks the
 * envelope's code and, for 200, turns data into a List<BeansCoinPrice> through a TypeToken.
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
import com.calnelin.miyuan.model.BeansCoinPrice;

import java.util.List;

public class BeansCoinPriceFetcher
        extends ResultCallback<List<BeansCoinPrice>> {

    private void parseResponse(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(response);
            JsonObject root = element.getAsJsonObject();
            // getAsInt also accepts a numeric string such as "200"; a non-numeric code throws and
            // ends as parser_error.
            int status = root.get("code").getAsInt();

            if (status != 200) {
                onFailure(root.get("msg").getAsString());
                return;
            }

            Gson gson = new Gson();
            TypeToken<List<BeansCoinPrice>> token = new TypeToken<List<BeansCoinPrice>>(){};
            List<BeansCoinPrice> list = gson.fromJson(root.get("data"), token.getType());
            onSuccess(list);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void fetchBeansCoinPrices() {
        String url = "https://www.api.appservice.example/beans_coin/price/list";

        try {
            // There is no getParams override, so the POST body carries no form fields.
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
                            // Fires once the retry is used up or on an error Volley does not
                            // retry, and replaces the VolleyError with one localized message.
                            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }
            );
            // 20000 ms first timeout, one retry, backoff multiplier 1.0. Volley grows the timeout
            // by itself times the multiplier, so the retry waits 20000 + 20000 × 1.0 = 40000 ms
            // before the error listener fires.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,
                    1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
