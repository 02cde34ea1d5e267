/*
 * Sends a new password to the server and passes the reply code to the caller. changePassword
 * queues a POST with the password as its only form parameter. handleResponse reads the JSON "code"
 * and forwards it, or the server "msg", through the inherited onSuccess and onFailure. Failures to
 * parse or to reach the server report localized error strings instead.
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

public class PasswordModifier extends ResultCallback<Integer> {
	
	/**
	 * Every non-200 code returns early through onFailure, so the value passed to onSuccess is
	 * always 200. A failing code whose reply lacks "msg" throws and reports the parser error text
	 * rather than the server's message.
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
			onSuccess(code);
		} catch (Exception e) {
			e.printStackTrace();
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.parser_error);
			onFailure(msg);
		}
	}
	
	public void changePassword(final String pwd) {
		try {

			AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.dating.example/users/modify_pwd", new Response.Listener<String>() {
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
					params.put("pwd", pwd);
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
