/*
 * Posts uid, scount and mtype to the chat message endpoint as a fire-and-forget call. Both
 * listeners are empty, so the response and any error are dropped, and the caller learns nothing
 * back.
 */
package com.calnelin.miyuan.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.api.request.AppStringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the other request classes here, it does not extend ResultCallback, so there is no
 * onSuccess or onFailure to invoke.
 */
public class ChatMessageSender {

    public void sendChatMessages(final int uid, final int scount, final int mtype) {
        String url = "https://www.api.appservice.example/chat/msg";

        try {
            AppStringRequest request = new AppStringRequest(
                    Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("uid", String.valueOf(uid));
                    params.put("scount", String.valueOf(scount));
                    params.put("mtype", String.valueOf(mtype));
                    return params;
                }
            };
            // The first attempt waits 20000 ms and the single retry waits 40000 ms; a retried post
            // can reach the server twice.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,
                    1, 1.0f));
            MyApplication.getInstance().getRequestQueue().add(request);
        } catch (Exception e) {
            // Failures while building or queuing the request are only printed; the caller is not
            // informed.
            e.printStackTrace();
        }
    }

}
