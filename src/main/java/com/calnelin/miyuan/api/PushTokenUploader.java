/*
 * Registers the token a push platform issued to this device with the server. pushToken posts the
 * platform name and token on the shared Volley queue. handleResponse reads the JSON reply's
 * "code", passing it to onSuccess on 200 or the server "msg" to onFailure. Parse exceptions report
 * the localized parser error, and transport failures report the localized network error.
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

/**
 * 向服务器汇报推送平台分配的token
 */
public class PushTokenUploader extends ResultCallback<Integer> {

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
			// Only reached when code is 200, so callers always receive 200 here.
			onSuccess(code);
		} catch (Exception e) {
			e.printStackTrace();
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.parser_error);
			onFailure(msg);
		}
	}

	public void pushToken(final String platform, final String token) {
		try {

			AppStringRequest request = new AppStringRequest(
					Request.Method.POST, "https://www.api.dating.example/users/push_token", new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							handleResponse(response);
						}
					}, new Response.ErrorListener() {
						// Any VolleyError, including an HTTP status outside 2xx, collapses into
						// the same network error text.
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
					params.put("platform", platform);
					params.put("token", token);
					return params;
				}
			};

			// Enqueuing returns at once; the outcome arrives later through the listeners, so a
			// caller learns the result only from onSuccess or onFailure.
			MyApplication.getInstance().getRequestQueue().add(request);
		} catch (Exception e) {
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.network_requests_error);
			onFailure(msg);
		}
	}
}
