/*
 * Hands WeChat's callback intent to the SDK, which calls onReq or onResp. Each path ends in
 * finish(). Only a login response is passed on.
 */
package com.calnelin.miyuan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnelin.miyuan.event.WeChatAuthNotifier;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls this activity back after a login authorisation. The response goes to the login
 * screen waiting on WeChatAuthNotifier, then the activity closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, null);
        // If the SDK does not handle the intent, no callback will come to finish the activity, so
        // it closes here.
        if (!wxApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest callback when the activity is reused.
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
        if (resp instanceof SendAuth.Resp) {
            // Other response types are dropped; the cast is reached only for a login response.
            WeChatAuthNotifier.getInstance().notifyAuthResponse((SendAuth.Resp) resp);
        }
        finish();
    }
}
