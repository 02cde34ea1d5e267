/*
 * Fetches one page of MakeMoneyBill records from the server and maps the reply's "data" array into
 * a list. fetchBillList posts page number and size to the shared queue. parseBillListResponse
 * checks the numeric "code" and forwards "msg" to onFailure when it is not 200; otherwise it
 * passes the list to onSuccess. Network errors and errors during queueing give
 * network_requests_error, while unparseable replies give parser_error.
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
import com.calnelin.miyuan.model.MakeMoneyBill;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 赚钱账单列表
 */
public class MakeMoneyBillListApi extends ResultCallback<List<MakeMoneyBill>> {

    // 解析赚钱的账单列表
    private void parseBillListResponse(String json) {
        try {

            JsonParser parser = new JsonParser();
            JsonObject dataObject = parser.parse(json).getAsJsonObject();

            // A reply without "code" throws here and is reported as parser_error.
            int code = dataObject.get("code").getAsInt();
            if (code != 200) {
                // A non-200 reply without "msg" throws on this read and also ends as parser_error.
                String msg = dataObject.get("msg").getAsString();
                onFailure(msg);
                return;
            }

            Gson gson = new Gson();
            // The TypeToken keeps the element type so each array entry becomes a MakeMoneyBill.
            Type dataType = new TypeToken<List<MakeMoneyBill>>() {}.getType();
            // If "data" is absent or null, Gson returns null, so onSuccess can receive null
            // instead of an empty list.
            List<MakeMoneyBill> billList = gson.fromJson(dataObject.get("data"), dataType);

            onSuccess(billList);

        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    /**
     * Both page values are sent as decimal strings, e.g. pageNo 2 and pageSize 20 become "2" and
     * "20". Neither is range-checked.
     */
    public void fetchBillList(final int pageNo, final int pageSize) {

        try {
            AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.appservice.example/make_money_bill/bill_list", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseBillListResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));

                    return params;
                }
            };

            // The call returns right after queueing, and results arrive later through the
            // listeners.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
