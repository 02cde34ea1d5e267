// Part of the stand-in for Tencent XG push: the result of registerPush (data is the token).
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
