/*
 * Requests one page of users for the encounter list and reports back on this same object:
 * onSuccess with the User list decoded from data when code is 200, or onFailure with the server's
 * msg, a network error text or a parser error text. The page, the gender filter and the same-city
 * flag all travel as form fields.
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
import com.calnelin.miyuan.model.User;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches one page of encounter users, filtered by gender ("Male", "FeMale" or "All") and
 * optionally by the user's own city.
 */
public class EncounterUserApi extends ResultCallback<List<User>> {

    public void loadEncounters(final int pageNo, final int pageSize, final String gender, final boolean sameCity) {
        try {
            // Failures while building or queueing the request never reach the caller; they become
            // onFailure with the network error text.
            AppStringRequest stringRequest = new AppStringRequest(Request.Method.POST, "https://www.api.backend.example/discover/encounters", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parseUsers(response);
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
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));
                    // gender is sent exactly as given; nothing here checks it against the accepted
                    // values.
                    params.put("gender", gender);
                    // The flag becomes the text true or false, e.g. loadEncounters(1, 20, "All",
                    // true) sends pageNo=1, pageSize=20, gender=All and sameCity=true.
                    params.put("sameCity", String.valueOf(sameCity));
                    return params;
                }
            };
            MyApplication.getInstance().getRequestQueue().add(stringRequest);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parseUsers(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject responseObj = parser.parse(response).getAsJsonObject();
            // A reply without a code field, or one that is not a JSON object, throws here and ends
            // in the parser error branch.
            int code = responseObj.get("code").getAsInt();

            if (code == 200) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<User>>() {
                }.getType();
                // A missing or null data field decodes to null, so callers can get
                // onSuccess(null).
                List<User> users = gson.fromJson(responseObj.get("data"), type);
                onSuccess(users);
            } else {
                String msg = responseObj.get("msg").getAsString();
                onFailure(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
