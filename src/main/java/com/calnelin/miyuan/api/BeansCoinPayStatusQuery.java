/*
 * Asks the server for the payment status of a BeansCoin order and delivers a BeansCoinPayStatus
 * through the inherited ResultCallback. queryOrderStatus picks the query endpoint from the payment
 * platform, posts orderSn as a form field, and routes the reply to parseResponse. parseResponse
 * accepts only an envelope whose code is 200 and maps its data object with Gson.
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
import com.calnelin.miyuan.model.BeansCoinPayStatus;

import java.util.HashMap;
import java.util.Map;

public class BeansCoinPayStatusQuery
        extends ResultCallback<BeansCoinPayStatus> {

    private void parseResponse(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(response);
            JsonObject root = element.getAsJsonObject();
            // A body that is not a JSON object, or that lacks code, throws here and is reported as
            // parser_error.
            int status = root.get("code").getAsInt();

            if (status != 200) {
                onFailure(root.get("msg").getAsString());
                return;
            }

            Gson gson = new Gson();
            // data is mapped onto a single BeansCoinPayStatus object; Gson leaves fields that are
            // absent from data at their defaults.
            BeansCoinPayStatus orderStatus = gson.fromJson(root.get("data"), BeansCoinPayStatus.class);
            onSuccess(orderStatus);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void queryOrderStatus(final String orderSn, String platform) {
        try {
            // Only "alipay" and "wxpay" select an endpoint; any other platform string leaves url
            // empty, and a null platform throws at equals and is reported as
            // network_requests_error.
            String url = "";

            if (platform.equals("alipay")) {
                url = "https://www.api.appservice.example/beans/order/alipay/query";
            } else if (platform.equals("wxpay")) {
                url = "https://www.api.appservice.example/beans/order/wxpay/query";
            }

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
                    // orderSn is final because the anonymous request reads it later, when Volley
                    // builds the body; platform is used only before the request exists.
                    params.put("orderSn", orderSn);
                    return params;
                }
            };
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
