/*
 * Asks the server for the download details of one app, identified by id, and delivers the outcome
 * through the inherited ResultCallback. requestAppDownload posts the id as a form parameter on the
 * shared Volley queue, and the success listener hands the raw body to parseDownloadResponse. That
 * parser accepts a JSON object whose "code" is 200 and maps its "data" member to an
 * AppDownloadResult for onSuccess. Any other code passes the server's "msg" to onFailure.
 * Transport errors, exceptions while building the request and unparseable bodies each end in
 * onFailure with a localized string.
 */
package com.calnelin.miyuan.api;

import com.android.volley.DefaultRetryPolicy;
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
import com.calnelin.miyuan.model.AppDownloadResult;

import java.util.HashMap;
import java.util.Map;

public class AppDownload extends ResultCallback<AppDownloadResult> {
    public AppDownload(){
        super();
    }

    public void requestAppDownload(final int id){
        try{
            AppStringRequest downloadRequest = new AppStringRequest(Request.Method.POST,
                    "https://api.app-server.example/app_list/app_download",new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    parseDownloadResponse(response);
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
                    // The id is sent as its decimal text, so 42 becomes "42". Volley calls
                    // getParams when it encodes the body, after requestAppDownload has already
                    // returned, which is why id must be final.
                    params.put("id",String.valueOf(id));
                    return params;
                }
            };
            // The first attempt waits 20 000 ms and one retry is allowed. With a backoff
            // multiplier of 1.0, Volley adds 100% of the current timeout before retrying, so the
            // retry waits 40 s.
            downloadRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(downloadRequest);
        }catch (Exception e){
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.network_requests_error));
        }
    }

    private void parseDownloadResponse(String response){
        try{
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(response).getAsJsonObject();
            // A body that is not a JSON object, or one missing "code" or "msg", throws here and
            // ends in the parser_error branch instead.
            if (obj.get("code").getAsInt() != 200) {
                onFailure(obj.get("msg").getAsString());
            } else {
                Gson gson=new Gson();
                // Only the "data" member is mapped, so the envelope's code and msg are not part of
                // the delivered result.
                AppDownloadResult appDownloadResult=gson.fromJson(obj.get("data"),
                        AppDownloadResult.class);
                onSuccess(appDownloadResult);
            }
        }catch (Exception e){
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.parser_error));
        }
    }
}
