/*
 * Receives the intents WeChat sends back after a login request, lets the WeChat SDK decode each
 * one into this handler's callbacks, then closes the activity at once. A first launch and a later
 * re-delivery to the same instance both go through one handler. Only login responses are passed
 * on, with a null code or state replaced by an empty string; incoming requests are ignored.
 */
package com.dorrinor.bellelix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.wechatauth.WeChatAuthModule;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this activity with the login result; a SendAuth response is handed to
 * WeChatAuthModule.saveAuthResponse, which stores it and emits onAuthResponse.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this delivery rather than
        // the one that first launched the activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // The SDK object is rebuilt for each intent from the app id that WeChatAuthModule resolves
        // for this context; handleIntent hands the decoded message to onReq or onResp, and finish
        // runs afterwards because the activity sets no content view.
        WXAPIFactory.createWXAPI(this, WeChatAuthModule.getAppId(this), false).handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            WeChatAuthModule.saveAuthResponse(this, auth.errCode,
                    auth.code == null ? "" : auth.code, auth.state == null ? "" : auth.state);
        }
    }
}
