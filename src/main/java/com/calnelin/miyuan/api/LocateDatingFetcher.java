/*
 * Reports the device's location to the server and receives a list of LocateDatingResult entries in
 * return. uploadLocation sends the five address strings plus longitude and latitude as POST form
 * parameters through the shared Volley queue. handleResponse checks the reply's "code",
 * deserializes its "data" array with Gson and passes the list to onSuccess. Parse failures report
 * the parser error text; transport errors, or exceptions while building the request, report the
 * network error text through onFailure.
 */
package com.calnelin.miyuan.api;

import android.content.Context;
import android.content.res.Resources;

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
import com.calnelin.miyuan.model.LocateDatingResult;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 上传定位信息，并返回结果列表
 */
public class LocateDatingFetcher extends ResultCallback<List<LocateDatingResult>> {
	
	private void handleResponse(String response) {
		try {
			JsonParser parser = new JsonParser();
			JsonObject jo = parser.parse(response).getAsJsonObject();
			int code = jo.get("code").getAsInt();
			
			if (code != 200) {
				String error = jo.get("msg").getAsString();
				onFailure(error);
				return;
			}
			
			Gson gson = new Gson();
			// The TypeToken subclass keeps the generic element type at runtime, so Gson builds
			// LocateDatingResult objects rather than untyped maps. If "data" is absent or JSON
			// null, fromJson returns null and onSuccess receives null instead of an empty list.
			Type listType = new TypeToken<List<LocateDatingResult>>() {}.getType();
			List<LocateDatingResult> lst = gson.fromJson(jo.get("data"), listType);
			
			onSuccess(lst);
		} catch (Exception e) {
			e.printStackTrace();
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.parser_error);
			onFailure(msg);
		}
	}
	
	public void uploadLocation(final String city, final String province, final String country, final String district, final String street, final double longitude, final double latitude) {
		try {

			AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.dating.example/users/locate", new Response.Listener<String>() {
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
			}) {

				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("city", city);
					params.put("province", province);
					params.put("country", country);
					params.put("district", district);
					params.put("street", street);
					// Coordinates are sent in Double.toString form: 121.4737 becomes "121.4737",
					// while a very small value such as 0.0001 becomes "1.0E-4".
					params.put("longitude", String.valueOf(longitude));
					params.put("latitude", String.valueOf(latitude));
					return params;
				};
			};

			MyApplication.getInstance().getRequestQueue().add(request);
		} catch (Exception e) {
			e.printStackTrace();
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.network_requests_error);
			onFailure(msg);
		}
	}
}
