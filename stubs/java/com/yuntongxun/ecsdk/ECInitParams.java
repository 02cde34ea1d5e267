// Part of the stand-in for the Yuntongxun ECSDK (IM): the login parameters. Only SIG
// authentication exists: the user id with the signature and timestamp the app server issued.
package com.yuntongxun.ecsdk;

import android.text.TextUtils;

public class ECInitParams {
    String userid;
    String appKey;
    String token;
    String sig;
    String timestamp;
    LoginMode mode;
    LoginAuthType authType;

    public enum LoginMode {
        AUTO, FORCE_LOGIN
    }

    public enum LoginAuthType {
        SIG_AUTH
    }

    public static ECInitParams createParams() {
        return new ECInitParams();
    }

    public void reset() {
        userid = appKey = token = sig = timestamp = null;
        mode = null;
        authType = null;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setMode(LoginMode mode) {
        this.mode = mode;
    }

    public void setSig(String sig, String timestamp) {
        this.sig = sig;
        this.timestamp = timestamp;
    }

    public void setAuthType(LoginAuthType authType) {
        this.authType = authType;
    }

    public boolean validate() {
        return !TextUtils.isEmpty(userid) && !TextUtils.isEmpty(appKey) && authType == LoginAuthType.SIG_AUTH
                && !TextUtils.isEmpty(sig) && !TextUtils.isEmpty(timestamp);
    }
}
