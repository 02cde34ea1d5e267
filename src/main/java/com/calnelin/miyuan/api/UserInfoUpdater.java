/*
 * Sends an edited profile to the server as a JSON body and reports success as true. submitUserInfo
 * copies its arguments into a SubmitUserInfoModel, serializes it with Gson, and queues a POST
 * whose body is that JSON. handleResponse then checks the reply's "code" and calls
 * onSuccess(true), or onFailure with the server "msg". Serialization and setup errors report the
 * localized network error, just as transport errors do.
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
import com.calnelin.miyuan.model.SubmitUserInfoModel;

import java.util.List;

public class UserInfoUpdater extends ResultCallback<Boolean> {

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

	public void submitUserInfo(String nickname, long birthday, String avatarUrl, String email, String province,
			String city, String signature, String qq, String wechat, String emotionStatus, String eduLevel,
			String jobs, List<String> personalityTags, List<String> interestTags) {
		try {

			SubmitUserInfoModel model = new SubmitUserInfoModel();
			model.avatarUrl = avatarUrl;
			model.nickname = nickname;
			model.email = email;
			model.birthday = birthday;
			model.jobs = jobs;
			model.province = province;
			model.city = city;
			model.emotionStatus = emotionStatus;
			model.eduLevel = eduLevel;
			model.wechat = wechat;
			model.qq = qq;
			model.personalityTags = personalityTags;
			model.interestTags = interestTags;
			model.signature = signature;

			// Serializing here, inside the try, means a Gson failure is reported synchronously
			// through onFailure. With Gson's default settings, null fields such as an unset email
			// are left out of the JSON rather than sent as null.
			Gson gson = new Gson();
			final String json = gson.toJson(model);

			AppStringRequest request = new AppStringRequest(Request.Method.POST, "https://www.api.dating.example/users/modify_info",
					new Response.Listener<String>() {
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
				// Overriding getBody replaces form parameters with the prebuilt JSON.
				// String.getBytes() uses the platform default charset, which on Android is UTF-8,
				// so a nickname with Chinese characters is sent as UTF-8 bytes.
				public byte[] getBody() {
					return json.getBytes();
				};

				@Override
				public String getBodyContentType() {
					return "application/json";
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
