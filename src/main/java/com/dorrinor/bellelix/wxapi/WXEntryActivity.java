package com.dorrinor.bellelix.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/**
 * Empty body; all WeChat callback handling comes from the inherited base class.
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
