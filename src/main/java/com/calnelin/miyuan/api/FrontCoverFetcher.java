/*
 * Sends a cover image address to the server and hands back the address the server returns for it.
 * fetchFrontCover queues a POST carrying the given url on the shared Volley queue. The success
 * listener passes the body to handleResponse, which checks "code" and extracts "data". Network
 * failures, and exceptions during setup, report the localized network error through onFailure.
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
 * 提交封面图片地址，返回服务器处理之后的地址
 */
public class FrontCoverFetcher extends ResultCallback<String> {
	
	/**
	 * With code 200 the "data" field must be a JSON primitive. A missing field yields null and a
	 * NullPointerException, and a JSON null or object makes getAsString throw; both cases surface
	 * as the parser error message rather than onSuccess(null).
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
			
			String url = jo.get("data").getAsString();
			onSuccess(url);
			
		} catch (Exception e) {
			e.printStackTrace();
			Context ctx = AppConfig.getContext();
			Resources res = ctx.getResources();
			String msg = res.getString(R.string.parser_error);
			onFailure(msg);
		}
	}
	
	public void fetchFrontCover(final String url) {
		try {
			AppStringRequest request = new AppStringRequest(Request.Method.POST,
					"https://www.api.dating.example/users/front_cover", new Response.Listener<String>() {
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
				@Override
				protected Map<String, String> getParams() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("url", url);
					return params;
				}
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
