/*
 * Fetches a price list and maps the reply's "data" array to MemberPrice objects. fetchMemberPrices
 * picks one of two endpoints from its type argument and sends a POST with no form fields, using a
 * longer timeout. parseMemberPriceResponse forwards "msg" on a non-200 code and otherwise hands
 * the list to onSuccess. Transport errors give network_requests_error and unreadable replies give
 * parser_error.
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
import com.calnelin.miyuan.model.MemberPrice;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 充值会员的价目表
 */
public class MemberPriceListApi extends ResultCallback<List<MemberPrice>> {

    // 解析会员价目列表
    private void parseMemberPriceResponse(String json) {
        try {

            JsonParser parser = new JsonParser();
            JsonObject dataObject = parser.parse(json).getAsJsonObject();

            // Any of these ends in the catch and reports parser_error: a missing "code", a
            // non-object reply, or a non-200 reply without "msg".
            int code = dataObject.get("code").getAsInt();
            if (code != 200) {
                String msg = dataObject.get("msg").getAsString();
                onFailure(msg);
                return;
            }

            Gson gson = new Gson();
            // The TypeToken keeps the element type so each entry becomes a MemberPrice rather than
            // a generic map.
            Type type = new TypeToken<List<MemberPrice>>() {}.getType();
            // Absent or null "data" gives null, and an empty array gives an empty list.
            List<MemberPrice> priceList = gson.fromJson(dataObject.get("data"), type);

            onSuccess(priceList);

        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void fetchMemberPrices(int type) {

        try {

            String apiPath;
            // Only a type of exactly 1 selects the first path. Every other value, including 0 and
            // negatives, selects the second.
            if (type == 1) {
                apiPath = "/member_price/make_money_member_price_list";
            } else {
                apiPath = "/member/price/list";
            }

            AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.appservice.example" + apiPath, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseMemberPriceResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                }
            });

            // 设置请求超时时间
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
            // With one retry and a backoff multiplier of 1.0, Volley waits 20000 ms on the first
            // attempt and 40000 ms on the retry before reporting a network error.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
