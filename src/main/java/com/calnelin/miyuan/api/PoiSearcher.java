/*
 * Asks the AMap place search web service for points of interest around a coordinate and returns
 * them as AMapPoi objects. searchNearby builds a GET URL from the coordinates and queues it on the
 * shared Volley queue. handleResponse checks the service's "status" field and converts each
 * element of the "pois" array separately. Network errors and setup exceptions report the localized
 * network error through onFailure.
 */
package com.calnelin.miyuan.api;

import android.content.Context;
import android.content.res.Resources;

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

public class PoiSearcher extends ResultCallback<List<AMapPoi>> {
	
	private void handleResponse(String response) {
		try {
			JsonParser parser = new JsonParser();
			JsonObject jo = parser.parse(response).getAsJsonObject();
			String status = jo.get("status").getAsString();
			
			// The service signals success with the string "1", compared as text; any other status
			// reports failure with an empty message text.
			if (!status.equals("1")) {
				onFailure("");
				return;
			}
			
			Gson gson = new Gson();
			Type listType = new TypeToken<List<AMapPoi>>() {}.getType();
			
			JsonArray ja = jo.get("pois").getAsJsonArray();
			List<AMapPoi> lst = new ArrayList<AMapPoi>();
			// Each element is converted on its own and a failing element is skipped, so three pois
			// with one malformed entry yield a two-item list. A missing "pois" field still throws
			// and reaches the outer catch.
			for (int i = 0; i < ja.size(); i++) {
				try {
					AMapPoi p = gson.fromJson(ja.get(i), AMapPoi.class);
					lst.add(p);
				} catch (Exception e) {
					// ignore
				}
			}
			
			onSuccess(lst);
		} catch (Exception e) {
			e.printStackTrace();
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.parser_error);
			onFailure(msg);
		}
	}
	
	public void searchNearby(double longitude, double latitude) {
		try {
			// Longitude precedes latitude in the location value, e.g. 116.397 and 39.908 give
			// "&location=116.397,39.908".
			String url = "http://restapi.amap.com/v3/place/around?key=YOUR_AMAP_KEY"
					+ "&location=" + longitude + "," + latitude + "&radius=50000";
			
			AppStringRequest request = new AppStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					handleResponse(response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Context ctx = AppConfig.getContext();
					Resources res = ctx.getResources();
					String msg = res.getString(R.string.network_requests_error);
					onFailure(msg);
				}
			});

			MyApplication.getInstance().getRequestQueue().add(request);
		} catch (Exception e) {
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.network_requests_error);
			onFailure(msg);
		}
	}
}
