/*
 * Calls the login verification endpoint and returns the resulting User through the inherited
 * ResultCallback. verifyLogin posts with no form fields and a 5-second first timeout.
 * parseResponse requires code 200 and then maps the data object to User.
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
import com.calnelin.miyuan.model.User;

public class UserVerifier
        extends ResultCallback<User> {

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
            // getAsJsonObject casts data to JsonObject, so a JSON null or an array there throws
            // ClassCastException and becomes parser_error; an absent data field yields a null
            // element, which Gson turns into a null User passed to onSuccess.
            User appUser = gson.fromJson(root.getAsJsonObject("data"), User.class);
            onSuccess(appUser);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    public void verifyLogin() {
        String url = "https://www.api.appservice.example/users/verify_login";

        try {
            // There is no getParams override, so the POST carries no form fields.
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
            );
            // 5000 ms first timeout and one retry at 5000 + 5000 × 1.0 = 10000 ms, so a dead
            // connection fails after about 15 seconds instead of the 60 seconds the 20000 ms
            // policy takes in the other request classes.
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

}
