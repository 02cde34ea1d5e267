/*
 * Asks the server for the state of a payment order and maps the reply to a MemberPayStatus.
 * queryPayStatus picks the endpoint from the payment type, posts the order number as "orderSn",
 * and queues the request. parseMemberPayStatusResponse forwards "msg" on a non-200 code and
 * otherwise hands the mapped status to onSuccess. Network and queueing errors give
 * network_requests_error, and malformed replies give parser_error.
 */
package com.calnelin.miyuan.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.MemberPayStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询会员充值的状态
 */
public class MemberPayStatusApi extends ResultCallback<MemberPayStatus> {

    /**
     * Code 200 leads to onSuccess, any other code leads to onFailure with the server text, and
     * anything unreadable leads to parser_error.
     */
    private void parseMemberPayStatusResponse(String json) {
        try {

            JsonParser parser = new JsonParser();
            JsonObject dataObject = parser.parse(json).getAsJsonObject();

            // A missing "code" throws and is reported as parser_error.
            int code = dataObject.get("code").getAsInt();
            if (code != 200) {
                // A non-200 reply without "msg" throws here too and ends as parser_error.
                String msg = dataObject.get("msg").getAsString();
                onFailure(msg);
                return;
            }

            Gson gson = new Gson();
            // "data" is read as a single object. If it is absent or null, Gson returns null and
            // onSuccess receives null.
            MemberPayStatus status = gson.fromJson(dataObject.get("data"), MemberPayStatus.class);

            onSuccess(status);

        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    // 查询订单状态
    public void queryPayStatus(final String outTradeNo, String payType) {
        try {

            // payType is matched case-sensitively against "alipay" and "wxpay". A null payType
            // throws on the first comparison and is caught below as a network error.
            String apiUrl = "";
            if (payType.equals("alipay")) {
                apiUrl = "https://www.api.appservice.example/member/order/alipay/query";
            } else if (payType.equals("wxpay")){
                apiUrl = "https://www.api.appservice.example/member/order/wxpay/query";
            }

            AppStringRequest request = new AppStringRequest(Request.Method.POST, apiUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseMemberPayStatusResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The caller's outTradeNo is sent under the form name "orderSn".
                    params.put("orderSn", outTradeNo);
                    return params;
                }
            };

            // The request runs asynchronously, and the status arrives later through the listener.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
