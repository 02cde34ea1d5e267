/*
 * Submits an identity card image address to the server and reports success as true. uploadIdCard
 * posts the url with a longer timeout than the default. handleResponse turns the JSON reply into
 * onSuccess(true), or into onFailure with the server "msg". Parse failures and network errors
 * report localized strings from resources.
 */
package com.calnelin.miyuan.api;

import android.content.Context;
import android.content.res.Resources;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class IdCardUploader extends ResultCallback<Boolean> {
	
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
			onSuccess(true);
		} catch (Exception e) {
			e.printStackTrace();
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.parser_error);
			onFailure(msg);
		}
	}
	
	public void uploadIdCard(final String url) {
		try {

			AppStringRequest request = new AppStringRequest(Request.Method.POST,
					"https://www.api.dating.example/user/upload_id_card", new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					handleResponse(response);
				}
			}, new Response.ErrorListener() {
				// The VolleyError is discarded, so a timeout, a lost connection and an HTTP status
				// outside 2xx all produce the same generic message.
				@Override
				public void onErrorResponse(VolleyError error) {
					Context ctx = AppConfig.getContext();
					Resources res = ctx.getResources();
					String msg = res.getString(R.string.network_requests_error);
					onFailure(msg);
				}
			}) {

				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("url", url);
					return params;
				}
			};

			// The initial timeout is raised to 20 000 ms from Volley's default of 2 500 ms,
			// keeping the default retry count and backoff multiplier. The policy is set before add
			// so it is already in place when the queue runs the request.
			request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			MyApplication.getInstance().getRequestQueue().add(request);
		} catch (Exception e) {
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.network_requests_error);
			onFailure(msg);
		}
	}
}
