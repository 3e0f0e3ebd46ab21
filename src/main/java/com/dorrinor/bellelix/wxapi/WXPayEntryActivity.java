package com.dorrinor.bellelix.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * Empty body; all WeChat pay callback handling comes from the inherited base class.
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
