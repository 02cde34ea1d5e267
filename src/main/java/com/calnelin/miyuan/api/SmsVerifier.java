/*
 * Submits an SMS verification code for a phone number and reports whether the server accepted it.
 * verifyCode posts the phone, region, code and type with an extended timeout on the shared Volley
 * queue. handleResponse reads the JSON "code" and calls onSuccess with 200, or onFailure with the
 * server "msg". Parse and network failures report localized error strings.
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

/**
 * 提交短信验证码，验证身份
 * 
 * 返回码：
 * 200 验证码验证成功
 */
public class SmsVerifier extends ResultCallback<Integer> {
	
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
			// Unlike the other handlers here, this one does not print the exception, so a parse
			// failure leaves no stack trace in the log.
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.parser_error);
			onFailure(msg);
		}
	}
	
	public void verifyCode(final String region, final String phone, final String code, final int type) {
		try {

			AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.dating.example/sms/verify", new Response.Listener<String>() {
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
					params.put("phone", phone);
					// The region argument travels under the form key "zone", and type is sent as
					// its decimal text, e.g. 2 becomes "2".
					params.put("zone", region);
					params.put("code", code);
					params.put("type", String.valueOf(type));
					return params;
				};
			};

			// A 20 000 ms initial timeout replaces Volley's 2 500 ms default, with the default
			// retry count and backoff.
			request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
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
