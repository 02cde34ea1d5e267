package com.calnelin.miyuan.api.request;

/**
 * Results of an api call. Each api class calls the methods it needs; callers override those.
 */
public class ResultCallback<T> {

    public void onSuccess(T result) {
    }

    public void onFailure(String msg) {
    }

    public void onError(T result) {
    }
}
