/*
 * Posts a record id and a new status value to the dating status endpoint and reports only whether
 * the server accepted it. updateStatus builds a Volley POST whose form parameters are captured
 * from its arguments and queues it on the application-wide request queue. The server's reply goes
 * through handleResponse, which reads the JSON "code" field and calls the inherited onSuccess or
 * onFailure. Transport errors, and exceptions while building or queuing the request, end in
 * onFailure with the localized network error text.
 */
package com.calnelin.miyuan.api;

import android.content.Context;
import android.content.res.Resources;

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

public class DatingStatusUpdater extends ResultCallback {
	
	/**
	 * A reply counts as success only when "code" is exactly 200. The payload carries no data, so
	 * onSuccess receives an empty string. Malformed JSON, a non-object body, or a missing "code"
	 * or "msg" all throw and land in the catch, which reports the parser error text instead.
	 */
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
			onSuccess("");
		} catch (Exception e) {
			e.printStackTrace();
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.parser_error);
			onFailure(msg);
		}
	}
	
	public void updateStatus(final int id, final int status) {
		try {

			AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.dating.example/dating/status_up", new Response.Listener<String>() {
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
					params.put("id", String.valueOf(id));
					params.put("status", String.valueOf(status));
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
