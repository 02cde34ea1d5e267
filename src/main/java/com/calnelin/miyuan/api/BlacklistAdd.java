/*
 * Posts a user id to the blacklist-add endpoint and reports the outcome through the inherited
 * ResultCallback typed on Integer. addToBlacklist queues the form request on the application's
 * shared Volley queue. Its success listener passes the body to parseBlacklistResponse, which reads
 * the JSON "code" field. The parser calls onSuccess with that code only when it equals 200, so the
 * delivered Integer is always 200 and carries no other data. A non-200 code sends the server's
 * "msg" to onFailure. Transport errors, build exceptions and unparseable bodies report localized
 * error strings.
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

public class BlacklistAdd extends ResultCallback<Integer> {
    public BlacklistAdd(){
        super();
    }

    public void addToBlacklist(final int uid){
        try{
            AppStringRequest blacklistRequest = new AppStringRequest(Request.Method.POST,
                    "https://api.app-server.example/blacklist/add",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseBlacklistResponse(response);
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
                    // The uid goes out as its decimal string, for example 1007 becomes "1007". It
                    // is read only when Volley encodes the body.
                    params.put("uid",String.valueOf(uid));
                    return params;
                }
            };
            // 20 s for the first attempt, plus one retry whose timeout Volley doubles to 40 s
            // because the multiplier is 1.0.
            blacklistRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(blacklistRequest);
        }catch (Exception e){
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.network_requests_error));
        }
    }

    private void parseBlacklistResponse(String response){
        try{
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(response).getAsJsonObject();
            int code = obj.get("code").getAsInt();
            // Only the envelope is checked here. Any "data" member the server returns is ignored.
            if (code != 200) {
                onFailure(obj.get("msg").getAsString());
            } else {
                onSuccess(code);
            }
        }catch (Exception e){
            // This branch catches malformed JSON, a missing "code" or "msg", and non-numeric
            // codes, and reports them all as a parse error rather than a network error.
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.parser_error));
        }

    }
}
