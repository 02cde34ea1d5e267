/*
 * Builds a POST to the activation-add endpoint and queues it on the application's shared Volley
 * request queue. The request adds no form parameters of its own, and both the success and error
 * listeners are empty, so callers learn nothing about whether the call succeeded.
 */
package com.calnelin.miyuan.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.api.request.AppStringRequest;

public class ActivationAdd {
    public ActivationAdd(){

    }

    public void addActivation(){
        try{
            AppStringRequest activationRequest = new AppStringRequest(Request.Method.POST,
                    "https://api.app-server.example/activation/add",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
            MyApplication.getInstance().getRequestQueue().add(activationRequest);
        }catch (Exception e){
            // Only exceptions thrown while building or queueing the request reach this catch;
            // network failures arrive later through the empty error listener.
            e.printStackTrace();
        }
    }
}
