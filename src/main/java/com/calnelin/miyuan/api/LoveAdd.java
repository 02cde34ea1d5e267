/*
 * Posts a target user id to the love-add endpoint and reports the outcome through the inherited
 * ResultCallback typed on Integer. addLove builds the form request, sets a retry policy and queues
 * it on the application's shared Volley queue. The success listener forwards the body to
 * parseLoveResponse, which reads the JSON "code". The parser calls onSuccess only for 200, passing
 * that same value, and otherwise sends the server's "msg" to onFailure. Transport errors,
 * exceptions while building and malformed replies all end in onFailure with a localized string.
 */
package com.calnelin.miyuan.api;

import com.android.volley.DefaultRetryPolicy;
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

public class LoveAdd extends ResultCallback<Integer> {
    public LoveAdd(){
        super();
    }

    public void addLove(final int uid){
        try{
            AppStringRequest loveRequest = new AppStringRequest(Request.Method.POST,
                    "https://api.app-server.example/love/add",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseLoveResponse(response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().
                            getString(R.string.network_requests_error));
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String,String> params = new HashMap<String,String>();
                    // The uid is converted to decimal text, so 88 becomes "88". Volley reads it in
                    // getParams when it encodes the body, after addLove has returned.
                    params.put("uid",String.valueOf(uid));
                    return params;
                }
            };
            // 20 000 ms initial timeout and one retry. Volley grows the timeout by 100% before the
            // retry, giving it 40 s.
            loveRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(loveRequest);
        }catch (Exception e){
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.network_requests_error));
        }
    }

    private void parseLoveResponse(String response){
        try{
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(response).getAsJsonObject();
            int code = obj.get("code").getAsInt();
            // A non-200 reply with no "msg" member throws here and falls through to the
            // parser_error report.
            if (code != 200) {
                onFailure(obj.get("msg").getAsString());
            } else {
                // Always 200 at this point, so callers can use this only as a success signal.
                onSuccess(code);
            }
        }catch (Exception e){
            // Malformed JSON, a missing "code", or a non-numeric code are all reported as a parse
            // error.
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.parser_error));
        }

    }
}
