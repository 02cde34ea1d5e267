/*
 * Looks up points of interest around a longitude/latitude through the AMap place-around web
 * service and turns the reply into AMapPoi objects. searchNearby builds a GET URL and queues it on
 * the application-wide Volley queue. The response string then goes to parsePoiResponse, while
 * network errors go straight to onFailure. Results come back only through the inherited onSuccess
 * and onFailure callbacks.
 */
package com.calnelin.miyuan.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.AMapPoi;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches for points of interest around a coordinate. The outcome goes through the inherited
 * callbacks: onSuccess with the list, or onFailure with a message.
 */
public class AMapPoiSearch extends ResultCallback<List<AMapPoi>> {

    // 解析高德地图 返回的 POI 信息
    private void parsePoiResponse(String json) {
        // Any parse problem ends in the catch below as the parser_error message, including a
        // missing "status" or "pois" member or a reply that is not a JSON object.
        try {
            JsonParser parser = new JsonParser();
            JsonObject object = parser.parse(json).getAsJsonObject();

            String status = object.get("status").getAsString();
            // Status is compared as the string "1". Any other value reports failure with an empty
            // message rather than a server text.
            if (! status.equals("1")) {
                onFailure("");
                return;
            }

            Gson gson = new Gson();
            Type dataType = new TypeToken<List<AMapPoi>>() {}.getType();
            JsonArray poiArray = object.get("pois").getAsJsonArray();

            List<AMapPoi> newPois = new ArrayList<>();
            // Each element is converted on its own, so one bad entry is dropped without losing the
            // rest. With three POIs where the second fails to map, onSuccess receives a list of
            // two, and an empty "pois" array gives an empty list.
            for (int i = 0; i < poiArray.size(); i++) {
                try {
                    AMapPoi poi = gson.fromJson(poiArray.get(i), AMapPoi.class);
                    newPois.add(poi);
                } catch (Exception e) {
                    continue;
                }

            }

            onSuccess(newPois);

        } catch (Exception e) {
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().getString(R.string.parser_error));
        }
    }

    // 高德的 location 参数是 "经度,纬度"
    public void searchNearby(double lng, double lat, String types) {
        try {

            // The location is written longitude first, then latitude, joined by a comma. The
            // radius is fixed at 50000, and types is appended as given.
            String url = "http://restapi.amap.com/v3/place/around?key=" +
                    "YOUR_AMAP_KEY" +
                    "&location=" + lng + "," + lat +  "&radius=50000&types=" + types;

            AppStringRequest request = new AppStringRequest(
                    Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            parsePoiResponse(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
                        }
                    }
            );

            // Exceptions while building or queueing the request are reported as network errors,
            // synchronously on the caller's thread.
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }
    }
}
