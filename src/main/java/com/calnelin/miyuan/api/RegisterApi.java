/*
 * Registers a new account by posting profile fields, the password, the phone and the SMS code to
 * the backend's register endpoint. A successful reply returns a User record. register builds the
 * request and enqueues it with a 20000 ms timeout and one retry, and parseUser decodes the JSON
 * reply. Every failure path ends in onFailure with a text: the network error resource, the
 * server's "msg", or the parser error resource.
 */
package com.calnelin.miyuan.api;

import com.android.volley.DefaultRetryPolicy;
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
import com.calnelin.miyuan.model.User;

import java.util.HashMap;
import java.util.Map;

public class RegisterApi extends ResultCallback<User> {

    public void register(final String nickname,
                         final String password,
                         final String headIcon,
                         final String phone,
                         final String smsCode,
                         final int sex) {

        try {
            AppStringRequest stringRequest = new AppStringRequest(Request.Method.POST, "https://www.api.backend.example/users/register", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseUser(response);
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
                    params.put("nickname", nickname);
                    params.put("password", password);
                    // headIcon is sent under the form key "avatar_url". nickname, password and
                    // headIcon get no null substitution, unlike phone and smsCode.
                    params.put("avatar_url", headIcon);
                    // A null phone or SMS code is sent as an empty string, so the request always
                    // carries both keys.
                    params.put("phone", phone == null ? "" : phone);
                    // sex is sent as decimal text, so 1 becomes "1", and no allowed range is
                    // checked here.
                    params.put("sex", String.valueOf(sex));
                    params.put("sms_code", smsCode == null ? "" : smsCode);
                    return params;
                }
            };

            // With a multiplier of 1.0, Volley adds timeout × 1.0 on the retry, so the two
            // attempts wait up to 20000 ms and 40000 ms.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(20000, 1, 1.0f);

            stringRequest.setRetryPolicy(policy);

            MyApplication.getInstance().getRequestQueue().add(stringRequest);

        } catch (Exception e) {
            e.printStackTrace();
            // Only setup failures reach here. They are printed and reported before register
            // returns.
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }

    }


    private void parseUser(String response) {
        try {

            JsonParser parser = new JsonParser();
            JsonObject responseObj = parser.parse(response).getAsJsonObject();

            int code = responseObj.get("code").getAsInt();

            if (code == 200) {
                Gson gson = new Gson();
                // A missing "data" gives a null User, which is passed to onSuccess. A "data" that
                // is not an object throws and becomes parser_error.
                User user = gson.fromJson(responseObj.getAsJsonObject("data"), User.class);
                onSuccess(user);
            } else {
                String msg = responseObj.get("msg").getAsString();
                // Any code other than 200 counts as failure, and only the server's message text
                // reaches the listener.
                onFailure(msg);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown by onSuccess itself is also caught here and reported as
            // parser_error.
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }

    }

}
