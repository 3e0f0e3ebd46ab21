/*
 * Stand-in for the Aliyun phone-number sign-in SDK (com.mobile.auth.gatewayauth), a sign-in
 * service that no registry here serves. Only the members that AliyunOneLoginModule calls.
 */
package com.mobile.auth.gatewayauth;

import android.graphics.drawable.Drawable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The auth page's settings, each under its setter's name without "set". */
public class AuthUIConfig {
  public final Map<String, Object> values;

  AuthUIConfig(Map<String, Object> values) {
    this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
  }

  public static class Builder {
    private final Map<String, Object> values = new LinkedHashMap<>();

    private Builder set(String key, Object value) {
      values.put(key, value);
      return this;
    }

    public AuthUIConfig create() {
      return new AuthUIConfig(values);
    }

    public Builder setDialogBottom(boolean value) {
      return set("DialogBottom", value);
    }

    public Builder setDialogWidth(int value) {
      return set("DialogWidth", value);
    }

    public Builder setDialogHeight(int value) {
      return set("DialogHeight", value);
    }

    public Builder setDialogOffsetY(int value) {
      return set("DialogOffsetY", value);
    }

    public Builder setTapAuthPageMaskClosePage(boolean value) {
      return set("TapAuthPageMaskClosePage", value);
    }

    public Builder setPageBackgroundDrawable(Drawable value) {
      return set("PageBackgroundDrawable", value);
    }

    public Builder setStatusBarColor(int value) {
      return set("StatusBarColor", value);
    }

    public Builder setLightColor(boolean value) {
      return set("LightColor", value);
    }

    public Builder setNavHidden(boolean value) {
      return set("NavHidden", value);
    }

    public Builder setNavReturnHidden(boolean value) {
      return set("NavReturnHidden", value);
    }

    public Builder setNavText(String value) {
      return set("NavText", value);
    }

    public Builder setNavColor(int value) {
      return set("NavColor", value);
    }

    public Builder setLogoHidden(boolean value) {
      return set("LogoHidden", value);
    }

    public Builder setSloganHidden(boolean value) {
      return set("SloganHidden", value);
    }

    public Builder setNumberColor(int value) {
      return set("NumberColor", value);
    }

    public Builder setNumberSizeDp(int value) {
      return set("NumberSizeDp", value);
    }

    public Builder setNumFieldOffsetY(int value) {
      return set("NumFieldOffsetY", value);
    }

    public Builder setLogBtnText(String value) {
      return set("LogBtnText", value);
    }

    public Builder setLogBtnTextColor(int value) {
      return set("LogBtnTextColor", value);
    }

    public Builder setLogBtnTextSizeDp(int value) {
      return set("LogBtnTextSizeDp", value);
    }

    public Builder setLogBtnBgStateListDrawable(Drawable value) {
      return set("LogBtnBgStateListDrawable", value);
    }

    public Builder setLogBtnWidth(int value) {
      return set("LogBtnWidth", value);
    }

    public Builder setLogBtnHeight(int value) {
      return set("LogBtnHeight", value);
    }

    public Builder setLogBtnOffsetY(int value) {
      return set("LogBtnOffsetY", value);
    }

    public Builder setLogBtnToastHidden(boolean value) {
      return set("LogBtnToastHidden", value);
    }

    public Builder setSwitchAccHidden(boolean value) {
      return set("SwitchAccHidden", value);
    }

    public Builder setSwitchAccText(String value) {
      return set("SwitchAccText", value);
    }

    public Builder setSwitchAccTextColor(int value) {
      return set("SwitchAccTextColor", value);
    }

    public Builder setSwitchAccTextSizeDp(int value) {
      return set("SwitchAccTextSizeDp", value);
    }

    public Builder setSwitchOffsetY(int value) {
      return set("SwitchOffsetY", value);
    }

    public Builder setCheckboxHidden(boolean value) {
      return set("CheckboxHidden", value);
    }

    public Builder setPrivacyState(boolean value) {
      return set("PrivacyState", value);
    }

    public Builder setPrivacyOffsetY_B(int value) {
      return set("PrivacyOffsetY_B", value);
    }

    public Builder setPrivacyTextSizeDp(int value) {
      return set("PrivacyTextSizeDp", value);
    }

    public Builder setPrivacyBefore(String value) {
      return set("PrivacyBefore", value);
    }

    public Builder setPrivacyEnd(String value) {
      return set("PrivacyEnd", value);
    }

    public Builder setPrivacyConectTexts(String[] value) {
      return set("PrivacyConectTexts", Arrays.asList(value));
    }

    public Builder setUncheckedImgDrawable(Drawable value) {
      return set("UncheckedImgDrawable", value);
    }

    public Builder setCheckedImgDrawable(Drawable value) {
      return set("CheckedImgDrawable", value);
    }

    public Builder setScreenOrientation(int value) {
      return set("ScreenOrientation", value);
    }

    public Builder setPrivacyOperatorIndex(int value) {
      return set("PrivacyOperatorIndex", value);
    }

    public Builder setAppPrivacyColor(int baseColor, int color) {
      return set("AppPrivacyColor", Arrays.asList(baseColor, color));
    }

    public Builder setAppPrivacyOne(String name, String url) {
      return set("AppPrivacyOne", Arrays.asList(name, url));
    }

    public Builder setAppPrivacyTwo(String name, String url) {
      return set("AppPrivacyTwo", Arrays.asList(name, url));
    }
  }
}
