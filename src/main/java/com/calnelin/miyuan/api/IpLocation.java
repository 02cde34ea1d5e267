/*
 * Looks up the device's approximate city from its public IP by calling the AMap IP-location REST
 * service with a GET, and delivers the parsed reply through the inherited ResultCallback.
 * requestLocation queues the request on the shared Volley queue without a custom retry policy, so
 * Volley's defaults apply. parseLocationResponse maps the entire JSON object to AMapIPLocation and
 * calls onSuccess. It never checks a status field, so a reply reporting an error upstream still
 * reaches onSuccess. Failures reach onFailure only when the request or parsing throws.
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
import com.calnelin.miyuan.model.AMapIPLocation;

//定位到ip的city
public class IpLocation extends ResultCallback<AMapIPLocation> {
    public IpLocation(){

    }

    public void requestLocation(){
        try{
            AppStringRequest locationRequest = new AppStringRequest(Request.Method.GET,
                    "http://restapi.amap.com/v3/ip?key=YOUR_AMAP_KEY",
                    new Response.Listener<String>(){
                        @Override
                        public void onResponse(String response) {
                            parseLocationResponse(response);
                        }
                    },new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().
                            getString(R.string.network_requests_error));
                }
            });
            MyApplication.getInstance().getRequestQueue().add(locationRequest);
        }catch (Exception e){
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.network_requests_error));
        }
    }

    private void parseLocationResponse(String response){
        try{
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(response).getAsJsonObject();
            // The whole response object is mapped, not a "data" member, because this service's
            // reply is not wrapped in the code/msg/data envelope the other calls use.
            AMapIPLocation ipLocation = new Gson().fromJson(obj, AMapIPLocation.class);
            onSuccess(ipLocation);
        }catch (Exception e){
            // Reached only when the body is not a JSON object or cannot be mapped to
            // AMapIPLocation.
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.parser_error));
        }

    }
}
