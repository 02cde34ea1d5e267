/*
 * Sends a POST naming one picture id and reports the outcome on this same object: onSuccess(true)
 * when the reply's JSON code is 200, otherwise onFailure with the server's msg, a network error
 * text or a parser error text. Callers subclass it, override the ResultCallback methods they need,
 * then call deletePicture.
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

/**
 * Deletes one of the user's pictures by its id; success carries only true.
 */
public class DeletePictureApi extends ResultCallback<Boolean> {

    public void deletePicture(final int pictureId) {
        try {
            // Anything thrown while building or queueing the request goes to onFailure with the
            // network error text instead of reaching the caller.
            AppStringRequest request = new AppStringRequest(Request.Method.POST,
                    "https://api.app-server.example/picture/delete", new Response.Listener<String>() {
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
                    Map<String, String> params = new HashMap<String, String>();
                    // The id travels as a form parameter, e.g. 42 becomes id=42.
                    params.put("id", String.valueOf(pictureId));
                    return params;
                }
            };
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }

    private void parseResponse(String response) {
        try {
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(response).getAsJsonObject();
            // A missing code or msg field makes get return null, so the exception that follows
            // lands in the catch and reports the parser error.
            if (obj.get("code").getAsInt() != 200) {
                onFailure(obj.get("msg").getAsString());
                return;
            }
            onSuccess(true);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }
}
