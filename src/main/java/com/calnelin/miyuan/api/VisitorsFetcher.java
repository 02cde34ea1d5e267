/*
 * Fetches one page of the visitor list from the server. fetchVisitors posts the page number and
 * page size as form parameters on the shared Volley queue. handleResponse checks the JSON "code"
 * and converts the "data" array into Visitors objects with Gson before calling onSuccess, or
 * passes the server "msg" to onFailure. Parse failures report the localized parser error text, and
 * network or setup failures report the network error text.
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
import com.calnelin.miyuan.model.Visitors;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisitorsFetcher extends ResultCallback<List<Visitors>> {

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
			// The anonymous TypeToken subclass preserves List<Visitors> at runtime so Gson creates
			// Visitors elements. A "data" that is absent or JSON null gives onSuccess a null list,
			// and an empty array gives an empty list.
			Type listType = new TypeToken<List<Visitors>>() {
			}.getType();
			List<Visitors> lst = gson.fromJson(jo.get("data"), listType);

			onSuccess(lst);
		} catch (Exception e) {
			e.printStackTrace();
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.parser_error);
			onFailure(msg);
		}
	}

	public void fetchVisitors(final int pageNo, final int pageSize) {
		try {

			AppStringRequest request = new AppStringRequest(
					Request.Method.POST, "https://www.api.dating.example/visitors/list", new Response.Listener<String>() {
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
					// Paging values are sent unchecked as decimal text, e.g. page 2 with size 20
					// becomes "2" and "20".
					params.put("pageNo", String.valueOf(pageNo));
					params.put("pageSize", String.valueOf(pageSize));
					return params;
				};
			};

			MyApplication.getInstance().getRequestQueue().add(request);
		} catch (Exception e) {
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.network_requests_error);
			onFailure(msg);
		}
	}
}
