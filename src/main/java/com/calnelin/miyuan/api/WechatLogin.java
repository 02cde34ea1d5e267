/*
 * Exchanges a WeChat authorization code for an app User by posting it, together with channel,
 * device and version details, to the login endpoint. loginWithWechat queues the form request on
 * the shared Volley queue without a custom retry policy, so Volley's defaults apply. The success
 * listener passes the body to parseLoginResponse. That parser maps the "data" object to a User for
 * onSuccess when "code" is 200, and otherwise forwards the server's "msg" to onFailure. Network
 * errors, build exceptions and parse failures report localized messages through onFailure.
 */
package com.calnelin.miyuan.api;

import android.os.Build;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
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

//微信登录
public class WechatLogin extends ResultCallback<User>{

    public WechatLogin(){
        super();
    }

    public void loginWithWechat(final String code){
        try{
            AppStringRequest wechatRequest=new AppStringRequest(Request.Method.POST,
                    "https://api.app-server.example/users/login_wechat",new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    parseLoginResponse(response);
                }
            },new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    onFailure(AppConfig.getContext().getResources().
                            getString(R.string.network_requests_error));
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String,String> params = new HashMap<String,String>();
                    // The code is put in as given. All other values come from the device and from
                    // AppConfig at the moment Volley encodes the body, not when loginWithWechat is
                    // called.
                    params.put("code",code);
                    params.put("channel", AppConfig.getUmengChannel());
                    params.put("os_device_name", Build.MODEL);
                    params.put("platform", "android");
                    params.put("app_version", AppConfig.getVersionName());
                    // SDK_INT is the numeric API level as text, for example 28 becomes "28".
                    params.put("os_version",String.valueOf(Build.VERSION.SDK_INT));
                    params.put("os_device_id", AppConfig.getDeviceId());
                    // Version code and version name are both sent: the code as decimal text and
                    // the name as returned by AppConfig.
                    params.put("app_version_code", String.valueOf(AppConfig.getVersionCode()));
                    return params;
                }
            };
            MyApplication.getInstance().getRequestQueue().add(wechatRequest);
        }catch (Exception e){
            onFailure(AppConfig.getContext().getResources().getString(R.string.network_requests_error));
        }

    }

    private void parseLoginResponse(String response){
        try{
            JsonParser parser = new JsonParser();
            JsonObject obj = parser.parse(response).getAsJsonObject();
            if (obj.get("code").getAsInt() != 200) {
                onFailure(obj.get("msg").getAsString());
            } else {
                // getAsJsonObject casts the member. A non-object "data" throws and is reported as
                // a parse error, while a missing "data" gives null, and Gson then yields a null
                // User for onSuccess.
                JsonElement jsonElement = obj.getAsJsonObject("data");
                User user = new Gson().fromJson(jsonElement, User.class);
                onSuccess(user);
            }
        }catch (Exception e){
            // Also reached when the body is not a JSON object or lacks "code", or lacks "msg" on a
            // non-200 reply.
            e.printStackTrace();
            onFailure(AppConfig.getContext().getResources().
                    getString(R.string.parser_error));
        }

    }
}
