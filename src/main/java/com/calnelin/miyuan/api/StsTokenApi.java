/*
 * Requests temporary OSS credentials from the backend and hands them over as an StsToken.
 * fetchStsToken posts with no form fields of its own and no custom retry policy, and parseStsToken
 * decodes the reply. The token is only passed to the listener, and nothing shown here stores it or
 * gives it to the shared OSS client.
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
import com.calnelin.miyuan.model.StsToken;

public class StsTokenApi extends ResultCallback<StsToken> {

    public void fetchStsToken() {

        try {

            // No getParams override is given, so the POST carries no form fields from this class.
            AppStringRequest appStringRequest = new AppStringRequest(Request.Method.POST, "https://www.api.backend.example/aliyun/oss/sts", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseStsToken(response);
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                }
            });

            // Returns immediately, and the token arrives later through onSuccess.
            MyApplication.getInstance().getRequestQueue().add(appStringRequest);

        } catch (Exception e) {
            // A failure to build or enqueue is reported synchronously, with the same text as a
            // Volley error.
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }

    }

    private void parseStsToken(String response) {

        try {

            JsonParser parser = new JsonParser();
            JsonObject responseObj = parser.parse(response).getAsJsonObject();

            int code = responseObj.get("code").getAsInt();

            // Only code 200 counts as success, and any other value passes the server's "msg" on.
            if (code == 200) {

                Gson gson = new Gson();
                // "data" must be an object. A JSON null throws and is reported as a failure, and
                // an absent field passes null to onSuccess.
                StsToken stsToken = gson.fromJson(responseObj.getAsJsonObject("data"), StsToken.class);
                onSuccess(stsToken);

            } else {
                // A non-200 reply lacking "msg" throws and is reported as parser_error.
                onFailure(responseObj.get("msg").getAsString());
            }


        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }

    }

}
