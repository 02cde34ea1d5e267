/*
 * Asks the server for one page of pictures and reports back on this same object: onSuccess with
 * the list decoded from the reply's data field when code is 200, or onFailure with the server's
 * msg, a network error text or a parser error text. Page number and size go out as form fields,
 * and Gson turns the data array into Picture objects.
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
import com.calnelin.miyuan.model.Picture;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches one page of the pictures wall, newest first.
 */
public class DiscoverPictureApi extends ResultCallback<List<Picture>> {

    public void loadPictures(final int pageNo, final int pageSize) {
        try {
            // Errors raised while building or queueing the request become onFailure with the
            // network error text instead of reaching the caller.
            AppStringRequest stringRequest = new AppStringRequest(Request.Method.POST, "https://www.api.backend.example/discover/pictures", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    parsePictures(response);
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
                    // Both numbers go out as decimal strings, e.g. loadPictures(2, 20) sends
                    // pageNo=2 and pageSize=20.
                    params.put("pageNo", String.valueOf(pageNo));
                    params.put("pageSize", String.valueOf(pageSize));
                    return params;
                }
            };
            MyApplication.getInstance().getRequestQueue().add(stringRequest);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parsePictures(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject responseObj = parser.parse(response).getAsJsonObject();
            int code = responseObj.get("code").getAsInt();

            if (code == 200) {
                Gson gson = new Gson();
                // The TypeToken subclass keeps the generic List<Picture> type, which a plain class
                // literal would lose to erasure.
                Type type = new TypeToken<List<Picture>>() {
                }.getType();
                // Gson returns null for a missing or JSON-null data field, so onSuccess can
                // receive null as well as an empty list.
                List<Picture> pictures = gson.fromJson(responseObj.get("data"), type);
                onSuccess(pictures);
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
