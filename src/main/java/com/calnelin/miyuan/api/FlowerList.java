/*
 * Fetches the full flower list from the server and delivers it as a List<Flower> through the
 * inherited ResultCallback. requestFlowerList queues a parameterless POST on the shared Volley
 * queue, and the success listener hands the body to parseFlowersResponse. That parser accepts only
 * a JSON object whose "code" is 200 and maps its "data" array into the list. Any other code
 * reports the server's "msg" through onFailure. Network errors, build exceptions and parse
 * failures each report a localized message instead.
 */
package com.calnelin.miyuan.api;

import com.android.volley.DefaultRetryPolicy;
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
import com.calnelin.miyuan.model.Flower;

import java.lang.reflect.Type;
import java.util.List;

//获取鲜花列表
public class FlowerList extends ResultCallback<List<Flower>>{
    public FlowerList(){
        super();
    }

    public void requestFlowerList(){
        try{
            // No getParams override here, so the POST carries no form parameters of its own.
            AppStringRequest flowerRequest = new AppStringRequest(Request.Method.POST,
                    "https://api.app-server.example/flower/list",new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    parseFlowersResponse(response);
                }
            },new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().
                            getString(R.string.network_requests_error));
                }
            });
            // 20 s first timeout, one retry, and Volley doubles the timeout to 40 s for the retry
            // because the multiplier is 1.0.
            flowerRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(flowerRequest);
        }catch (Exception e){
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.network_requests_error));
        }
    }

    private void parseFlowersResponse(String response){
        try{
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(response).getAsJsonObject();
            if (obj.get("code").getAsInt() != 200) {
                onFailure(obj.get("msg").getAsString());
            } else {
                Gson gson=new Gson();
                // The anonymous TypeToken subclass keeps the generic argument Flower at runtime.
                // Passing List.class alone would lose it to erasure, and Gson would then build
                // maps instead of Flower objects.
                Type flowerListType=new TypeToken<List<Flower>>(){}.getType();
                // A missing or JSON-null "data" makes Gson return null, which is passed to
                // onSuccess as is. An empty array gives an empty list.
                List<Flower> flowers=gson.fromJson(obj.get("data"), flowerListType);
                onSuccess(flowers);
            }
        }catch (Exception e){
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.parser_error));
        }

    }
}
