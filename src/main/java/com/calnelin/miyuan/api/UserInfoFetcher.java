/*
 * Loads a user's profile from the server by numeric id. fetchUserInfo posts the uid as a form
 * parameter on the shared Volley queue. handleResponse checks the JSON "code" and maps the "data"
 * object onto a User with Gson before calling onSuccess; a failing code passes the server "msg" to
 * onFailure instead. Parse failures and network errors report localized strings.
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
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.request.AppStringRequest;
import com.calnelin.miyuan.api.request.ResultCallback;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.User;

import java.util.HashMap;
import java.util.Map;

public class UserInfoFetcher extends ResultCallback<User> {
	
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
			// If "data" is missing or JSON null, Gson returns null and onSuccess receives null.
			// Fields absent from the object are left unset by Gson, and a type mismatch throws
			// into the parser error path.
			User user = gson.fromJson(jo.get("data"), User.class);
			
			onSuccess(user);
		} catch (Exception e) {
			e.printStackTrace();
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.parser_error);
			onFailure(msg);
		}
	}
	
	public void fetchUserInfo(final int uid) {
		try {

			AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.dating.example/users/info", new Response.Listener<String>() {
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
					// The uid travels as decimal text, e.g. 1024 becomes "1024".
					params.put("uid", String.valueOf(uid));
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
