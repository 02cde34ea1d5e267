/*
 * Records a profile visit for a given user by posting the uid to the visitors-add endpoint, and
 * reports the outcome through the inherited ResultCallback typed on Integer. addVisitor queues the
 * form request on the shared Volley queue with a custom retry policy. The success listener hands
 * the body to parseVisitorsResponse, which calls onSuccess with the JSON "code" only when it is
 * 200 and otherwise sends the server's "msg" to onFailure. Network errors, build exceptions and
 * unparseable replies end in onFailure with a localized message.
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

public class VisitorAdd extends ResultCallback<Integer>{
    public VisitorAdd(){
        super();
    }

    public void addVisitor(final int uid){
        try{
            AppStringRequest visitorRequest = new AppStringRequest(Request.Method.POST,
                    "https://api.app-server.example/visitors/add",new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    parseVisitorsResponse(response);
                }
            },new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().
                            getString(R.string.network_requests_error));
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String,String> params = new HashMap<String,String>();
                    // The uid goes out as decimal text, for example 5 becomes "5". It is read from
                    // the final parameter when Volley builds the body.
                    params.put("uid",String.valueOf(uid));
                    return params;
                }
            };
            // 20 s initial timeout and one retry; with multiplier 1.0 Volley raises the retry's
            // timeout to 40 s.
            visitorRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(visitorRequest);
        }catch (Exception e){
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.network_requests_error));
        }
    }

    private void parseVisitorsResponse(String response){
        try{
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(response).getAsJsonObject();
            int code = obj.get("code").getAsInt();
            if (code != 200) {
                onFailure(obj.get("msg").getAsString());
            } else {
                // The Integer passed on is always 200, since other codes take the failure branch;
                // any "data" in the reply is ignored.
                onSuccess(code);
            }
        }catch (Exception e){
            // Malformed JSON, a missing "code" or "msg", or a non-numeric code are reported as a
            // parse error.
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.parser_error));
        }

    }
}
