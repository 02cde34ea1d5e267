package com.calnelin.miyuan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnelin.miyuan.event.PayCallbackHolder;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls this activity back after a payment. The error code (0 paid, -1 error, -2
 * cancelled) goes to the screen held by PayCallbackHolder, which asks the server for the order
 * status; then the activity closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, null);
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        PayCallbackHolder.PayResultListener listener = PayCallbackHolder.getInstance().getPayResultListener();
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && listener != null) {
            listener.onPayResult(resp.errCode);
        }
        finish();
    }
}
