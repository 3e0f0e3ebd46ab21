/*
 * Receives the intents WeChat sends back after a payment, lets the WeChat SDK decode each one into
 * this handler's callbacks, then closes the activity at once. Launches and re-deliveries share one
 * handler, and only pay-command responses pass their error code on; requests are ignored.
 */
package com.dorrinor.bellelix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import payments.AndroidPaymentsModule;

/**
 * WeChat opens this activity with the pay result; its code is handed to
 * AndroidPaymentsModule.emitPaymentCode, which emits onPaymentResponse.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // Unlike the login activity, the app id here is read from a static field instead of being
        // resolved from a context.
        WXAPIFactory.createWXAPI(this, AndroidPaymentsModule.WX_APP_ID, false).handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Checking the response type keeps other WeChat responses that reach this activity out of
        // the payment event.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            AndroidPaymentsModule.emitPaymentCode(resp.errCode);
        }
    }
}
