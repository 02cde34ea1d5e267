/*
 * Uploads picture metadata as a JSON array and receives the stored pictures back as a
 * List<Picture> through the inherited ResultCallback. uploadPictures serializes the list with Gson
 * up front, then sends that string as the raw POST body on the shared Volley queue. The success
 * listener hands the reply to parsePicturesResponse, which maps the "data" member back into
 * pictures when "code" is 200. Any other code passes the server's "msg" to onFailure. Network
 * errors, serialization or build exceptions, and unparseable replies all report localized
 * messages.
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
import com.calnelin.miyuan.model.Picture;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

//上传图片
public class PictureAdd extends ResultCallback<List<Picture>>{
    public PictureAdd(){
        super();
    }

    public void uploadPictures(List<Picture> pictures){
        try{
            Gson gson=new Gson();
            // The list is serialized once, before the request exists, so getBody returns the same
            // bytes on a retry. An empty list serializes to "[]", and a null list to "null".
            final String jsonPictures=gson.toJson(pictures);

            AppStringRequest pictureInfoRequest=new AppStringRequest(Request.Method.POST,
                    "https://api.app-server.example/picture/add",new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    parsePicturesResponse(response);
                }
            },new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().
                            getString(R.string.network_requests_error));
                }
            }){
                @Override
                public byte[] getBody() {
                    // getBytes() without a charset uses the platform default, which is UTF-8 on
                    // Android and matches the JSON content type.
                    return jsonPictures.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };
            // 20 s first timeout and one retry, which Volley gives 40 s because the multiplier is
            // 1.0.
            pictureInfoRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(pictureInfoRequest);
        }catch (Exception e){
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.network_requests_error));
        }
    }

    private void parsePicturesResponse(String response){
        try{
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(response).getAsJsonObject();
            if (obj.get("code").getAsInt() != 200) {
                onFailure(obj.get("msg").getAsString());
            } else {
                Gson gson=new Gson();
                // The TypeToken keeps the ArrayList<Picture> argument at runtime so Gson builds
                // Picture objects instead of generic maps. A missing or null "data" yields null.
                Type pictureListType=new TypeToken<ArrayList<Picture>>(){}.getType();
                List<Picture> pictures=gson.fromJson(obj.get("data"),pictureListType);
                onSuccess(pictures);
            }
        }catch (Exception e){
            // Covers malformed JSON, a missing "code" or "msg", and "data" that does not fit the
            // Picture list shape.
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.parser_error));
        }
    }
}
