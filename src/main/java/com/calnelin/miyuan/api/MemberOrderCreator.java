/*
 * Submits a member order for a given mid and payment platform and returns the server's OrderPay
 * payload through the inherited ResultCallback. createMemberOrder posts mid and platform with a
 * 20-second first timeout. parseResponse accepts only an envelope whose code is 200 and maps its
 * data object to OrderPay, the same model BeansOrderCreator returns.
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
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.OrderPay;

import java.util.HashMap;
import java.util.Map;

public class MemberOrderCreator
        extends ResultCallback<OrderPay> {

    private void parseResponse(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(response);
            JsonObject root = element.getAsJsonObject();
            int status = root.get("code").getAsInt();

            if (status != 200) {
                onFailure(root.get("msg").getAsString());
                return;
            }

            Gson gson = new Gson();
            // data must be an object shaped like OrderPay; any exception thrown here or from
            // onSuccess is caught and reported as parser_error.
            OrderPay orderPay = gson.fromJson(root.get("data"), OrderPay.class);
            onSuccess(orderPay);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * 会员订单提交
     * @param mid           会员 mid
     * @param platform      付款平台
     */
    public void createMemberOrder(final int mid, final String platform) {
        String url = "https://www.api.appservice.example/member/order/create";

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
                            // HTTP error statuses and timeouts both end with
                            // network_requests_error; the server's msg is seen only for replies
                            // that Volley treats as HTTP success.
                            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // mid 3 with platform "wxpay" is sent as mid=3 and platform=wxpay; platform is
                    // not checked against the two values BeansCoinPayStatusQuery recognizes.
                    params.put("mid", String.valueOf(mid));
                    params.put("platform", platform);
                    return params;
                }
            };
            // One retry at 40000 ms follows a 20000 ms timeout, so a slow create can reach the
            // server twice with the same fields.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,
                    1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
