/*
 * Wraps Volley's StringRequest for the API classes, changing only the headers sent and how reply
 * bytes become text; method, URL, listeners and form parameters pass straight through to
 * StringRequest.
 */
package com.calnelin.miyuan.api.request;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.calnelin.miyuan.app.AppConfig;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A string request that tells the server who is logged in by the "sessionId" header and reads
 * every reply as UTF-8.
 */
public class AppStringRequest extends StringRequest {

    public AppStringRequest(int method, String url, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The user is read when Volley asks for headers, not when the request is built.
        if (AppConfig.getUser() != null && !TextUtils.isEmpty(AppConfig.getUser().sessionId)) {
            headers.put("sessionId", AppConfig.getUser().sessionId);
        }
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Any charset named in the Content-Type header is ignored, while the cache entry is still
        // built from the response headers.
        return Response.success(new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }
}
