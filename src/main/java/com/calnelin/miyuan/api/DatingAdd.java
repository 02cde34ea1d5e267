/*
 * Creates a dating entry for another user by posting eight form fields to the dating-add endpoint,
 * then reports the result through the inherited ResultCallback typed on Integer. addDating
 * captures its arguments as finals, and Volley reads them in getParams when it encodes the request
 * on the shared queue. The success listener hands the body to parseDatingResponse. That parser
 * calls onSuccess with the envelope's "code" only when it is 200, and otherwise passes the
 * server's "msg" to onFailure. Network failures, build exceptions and unparseable bodies each end
 * in onFailure with a localized message.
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

public class DatingAdd extends ResultCallback<Integer>{
    public DatingAdd(){
        super();
    }

    public void addDating(final int uid, final String leaveMessage, final String project,
                          final long datingTime, final int timeLength, final String address,
                          final double longitude, final double latitude){
        try{
            AppStringRequest datingRequest = new AppStringRequest(Request.Method.POST,
                    "https://api.app-server.example/dating/add",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parseDatingResponse(response);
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
                    // Every value must be a String for form encoding, so the numeric arguments are
                    // converted with String.valueOf, while the three text arguments are put in as
                    // given.
                    params.put("uid",String.valueOf(uid));
                    params.put("leave_message", leaveMessage);
                    params.put("project", project);
                    // The long is sent as plain decimal digits. Its unit is whatever the caller
                    // passes, since no conversion happens here.
                    params.put("dating_time", String.valueOf(datingTime));
                    params.put("time_length", String.valueOf(timeLength));
                    params.put("address", address);
                    // String.valueOf(double) uses Java's double formatting: 116.397 stays
                    // "116.397", but magnitudes below 0.001 come out in scientific form such as
                    // "1.0E-5".
                    params.put("longitude", String.valueOf(longitude));
                    params.put("latitude", String.valueOf(latitude));
                    return params;
                }
            };
            // 20 s timeout with one retry; the 1.0 multiplier makes Volley double the timeout to
            // 40 s for that retry.
            datingRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(datingRequest);
        }catch (Exception e){
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.network_requests_error));
        }
    }

    private void parseDatingResponse(String response){
        try{
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(response).getAsJsonObject();
            int code = obj.get("code").getAsInt();
            if (code != 200) {
                onFailure(obj.get("msg").getAsString());
            } else {
                // The delivered value is always 200, because only that code reaches this branch.
                onSuccess(code);
            }
        }catch (Exception e){
            // Malformed JSON, a missing "code" or "msg", or a non-numeric code all land here and
            // are reported as a parse error.
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.parser_error));
        }

    }
}
