/*
 * Adds one sticker pack by id on the server and delivers the resulting StickerPacks object through
 * the inherited ResultCallback. addStickerPack posts pack_id as a form field on the shared Volley
 * queue, with a custom retry policy. The success listener passes the body to
 * parseStickerPacksResponse. That parser requires the JSON "code" to be 200 and then maps "data"
 * to StickerPacks for onSuccess; otherwise it forwards the server's "msg" to onFailure. Network
 * errors, build exceptions and parse failures each report a localized error string through
 * onFailure.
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
import com.calnelin.miyuan.model.StickerPacks;

import java.util.HashMap;
import java.util.Map;

public class StickerPackAdd extends ResultCallback<StickerPacks> {
    public StickerPackAdd(){
        super();
    }

    public void addStickerPack(final int packId){
        try{
            AppStringRequest stickerPackRequest=new AppStringRequest(Request.Method.POST,
                    "https://api.app-server.example/sticker_packs/add",new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    parseStickerPacksResponse(response);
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
                    // Sent as decimal text, so pack 3 becomes "3". getParams runs when Volley
                    // encodes the body, after addStickerPack has returned.
                    params.put("pack_id",String.valueOf(packId));
                    return params;
                }
            };
            // 20 s for the first try, one retry, and Volley doubles the timeout to 40 s for that
            // retry because the multiplier is 1.0.
            stickerPackRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(stickerPackRequest);
        }catch (Exception e){
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.network_requests_error));
        }
    }

    private void parseStickerPacksResponse(String response){
        try{
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(response).getAsJsonObject();
            // A body that is not an object, or that lacks "code" or, on error, "msg", throws and
            // ends in the parser_error branch.
            if (obj.get("code").getAsInt() != 200) {
                onFailure(obj.get("msg").getAsString());
            } else {
                Gson gson=new Gson();
                // Only "data" is mapped. If it is missing or JSON null, Gson returns null and
                // onSuccess receives null.
                StickerPacks stickerPacks=gson.fromJson(obj.get("data"), StickerPacks.class);
                onSuccess(stickerPacks);
            }
        }catch (Exception e){
            // Mapping failures from a "data" shape that does not fit StickerPacks also end here.
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.parser_error));
        }
    }
}
