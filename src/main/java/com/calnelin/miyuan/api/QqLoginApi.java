/*
 * Logs a user in with QQ credentials. loginWithQq posts them to the backend's QQ login endpoint
 * through the shared request queue, and parseUser turns the "data" object of a 200 reply into a
 * User via Gson. Other replies pass the server's "msg" to onFailure. Volley errors and unreadable
 * replies report fixed string resources instead.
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
import com.calnelin.miyuan.model.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the token and openId to the server and returns the User record it replies with.
 */
public class QqLoginApi extends ResultCallback<User> {

    public void loginWithQq(final String accessToken, final String openId) {

        try {
            AppStringRequest stringRequest = new AppStringRequest(Request.Method.POST, "https://www.api.backend.example/users/login_qq", new Response.Listener<String>() {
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
                    // The server expects the token under "token" and the openId under "openid".
                    params.put("token", accessToken);
                    params.put("openid", openId);
                    return params;
                }
            };
            // The method returns right after enqueuing, and the User arrives later through
            // onSuccess.
            MyApplication.getInstance().getRequestQueue().add(stringRequest);

        } catch (Exception e) {
            // The failure is reported before loginWithQq returns, with the same text as a Volley
            // error.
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
                // getAsJsonObject throws when "data" is an array, a string or JSON null, which
                // becomes parser_error. A missing "data" yields a null User, which is passed to
                // onSuccess.
                User user = gson.fromJson(responseObj.getAsJsonObject("data"), User.class);
                onSuccess(user);

            } else {
                // If "msg" is absent this throws, and the catch reports parser_error instead.
                onFailure(responseObj.get("msg").getAsString());
            }

        } catch (Exception e) {
            e.printStackTrace();
            // An exception thrown by onSuccess itself also lands here, so a listener could see
            // onSuccess followed by onFailure.
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }

    }

}
