/*
 * Resets an account password by posting the new password, phone number and SMS code to the
 * backend, then reports the outcome. changePassword enqueues the request, and parseResponse reads
 * only the reply's "code" and, on failure, its "msg". No retry policy is set here, so the request
 * runs with its default policy.
 */
package com.calnelin.miyuan.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordApi extends ResultCallback<Integer> {

    public void changePassword(final String password, final String phone, final String smsCode) {

        try {
            AppStringRequest stringRequest = new AppStringRequest(Request.Method.POST, "https://www.api.backend.example/users/forget_pwd/modify", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseResponse(response);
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
                    params.put("password", password);
                    params.put("phone", phone);
                    // The SMS code travels under the form key "code", not "sms_code" as in
                    // registration.
                    params.put("code", smsCode);
                    return params;
                }
            };
            // Enqueuing returns at once, and the outcome arrives later through onSuccess or
            // onFailure.
            MyApplication.getInstance().getRequestQueue().add(stringRequest);

        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }

    }


    private void parseResponse(String response) {

        try {

            JsonParser parser = new JsonParser();
            JsonObject responseObj = parser.parse(response).getAsJsonObject();

            int code = responseObj.get("code").getAsInt();

            if (code == 200) {
                // The value passed is always 200, since this branch is taken only for that code.
                // It signals success and carries no other data.
                onSuccess(code);
            } else {
                String msg = responseObj.get("msg").getAsString();
                // A non-200 reply without "msg" throws here and ends in the parser_error message
                // instead.
                onFailure(msg);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A malformed reply, or an exception thrown from onSuccess itself, is reported with
            // the same parser_error text.
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }

    }

}
