/*
 * Stand-in for the Aliyun phone-number sign-in SDK (com.mobile.auth.gatewayauth), a sign-in
 * service that no registry here serves. Only the members that AliyunOneLoginModule calls.
 */
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import com.mobile.auth.gatewayauth.model.TokenRet;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps what the app gives it and answers through the listeners. The environment is usable when
 * SDK info was given and the device has a connected mobile network; the auth page needs an
 * activity and a UI config. The login token is random, as a real one is never known in advance.
 */
public class PhoneNumberAuthHelper {
  public static final int SERVICE_TYPE_LOGIN = 2;
  static final String CODE_OK = "600000";
  static final String CODE_PAGE_STARTED = "600001";
  static final String CODE_ENV_OK = "600024";
  static final String CODE_NO_SDK_INFO = "600017";
  static final String CODE_NO_MOBILE_NETWORK = "600008";
  static final String CODE_PAGE_ERROR = "700000";

  private static PhoneNumberAuthHelper instance;

  private final Context context;
  private final Reporter reporter = new Reporter();
  private final Map<String, AuthRegisterViewConfig> registeredViews = new LinkedHashMap<>();
  private TokenResultListener listener;
  private String sdkInfo;
  private AuthUIConfig uiConfig;
  private boolean dayLight;
  private Activity authPage;

  private PhoneNumberAuthHelper(Context context, TokenResultListener listener) {
    this.context = context;
    this.listener = listener;
  }

  public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
    if (instance == null) {
      instance = new PhoneNumberAuthHelper(context.getApplicationContext(), listener);
    } else {
      instance.listener = listener;
    }
    return instance;
  }

  /** The logger settings. */
  public static class Reporter {
    public boolean loggerEnabled;
    public boolean uploadEnabled;
    public PnsLoggerHandler handler;

    public void setLoggerEnable(boolean enabled) {
      loggerEnabled = enabled;
    }

    public void setUploadEnable(boolean enabled) {
      uploadEnabled = enabled;
    }

    public void setLoggerHandler(PnsLoggerHandler handler) {
      this.handler = handler;
    }

    void warning(String message) {
      if (loggerEnabled && handler != null) handler.warning(message);
    }
  }

  public Reporter getReporter() {
    return reporter;
  }

  public void setAuthSDKInfo(String info) {
    sdkInfo = info;
  }

  public void setAuthListener(TokenResultListener listener) {
    this.listener = listener;
  }

  public void setAuthPageUseDayLight(boolean dayLight) {
    this.dayLight = dayLight;
  }

  public void setAuthUIConfig(AuthUIConfig config) {
    uiConfig = config;
  }

  public AuthUIConfig getAuthUIConfig() {
    return uiConfig;
  }

  public void addAuthRegistViewConfig(String key, AuthRegisterViewConfig config) {
    registeredViews.put(key, config);
  }

  public Map<String, AuthRegisterViewConfig> getRegisteredViews() {
    return registeredViews;
  }

  public void removeAuthRegisterViewConfig() {
    registeredViews.clear();
  }

  /**
   * This body does nothing here, while the SDK removes the views that were registered through XML
   * config.
   */
  public void removeAuthRegisterXmlConfig() {}

  /** Null when the environment is usable, else the failure JSON. */
  private String envFailure() {
    if (sdkInfo == null || sdkInfo.isEmpty()) return TokenRet.toJson(CODE_NO_SDK_INFO, "sdk info missing", null);
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
    if (network == null || !network.isConnected() || network.getType() != ConnectivityManager.TYPE_MOBILE) {
      return TokenRet.toJson(CODE_NO_MOBILE_NETWORK, "mobile network unavailable", null);
    }
    return null;
  }

  private String vendor() {
    TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null ? null : telephony.getSimOperatorName();
  }

  public void checkEnvAvailable(int serviceType) {
    String failure = envFailure();
    if (listener == null) return;
    if (failure != null) {
      reporter.warning("checkEnvAvailable: " + failure);
      listener.onTokenFailed(failure);
    } else {
      listener.onTokenSuccess(TokenRet.toJson(CODE_ENV_OK, "env ok", null));
    }
  }

  /**
   * This stub answers at once and ignores timeoutMs. The SDK prefetches over the network within
   * that timeout.
   */
  public void accelerateLoginPage(int timeoutMs, PreLoginResultListener result) {
    String failure = envFailure();
    if (failure != null) {
      result.onTokenFailed(vendor(), failure);
    } else {
      result.onTokenSuccess(vendor());
    }
  }

  /** Opens the page and, as a user who taps the login button, hands out a token. */
  public void getLoginToken(Context activity, int timeoutMs) {
    String failure = envFailure();
    if (failure == null && (!(activity instanceof Activity) || uiConfig == null)) {
      failure = TokenRet.toJson(CODE_PAGE_ERROR, "auth page unavailable", null);
    }
    if (failure != null) {
      if (listener != null) listener.onTokenFailed(failure);
      return;
    }
    authPage = (Activity) activity;
    if (listener != null) listener.onTokenSuccess(TokenRet.toJson(CODE_PAGE_STARTED, "auth page started", null));
    // This stub makes up the token at once, with no page shown or tapped and timeoutMs unused. The
    // SDK opens its auth page and hands out the token only after the user taps login.
    byte[] bytes = new byte[24];
    new SecureRandom().nextBytes(bytes);
    StringBuilder token = new StringBuilder();
    for (byte b : bytes) token.append(String.format("%02x", b));
    if (listener != null) listener.onTokenSuccess(TokenRet.toJson(CODE_OK, "token ok", token.toString()));
  }

  public boolean isAuthPageOpen() {
    return authPage != null;
  }

  public void quitLoginPage() {
    // Only forgets the activity, while the SDK closes its auth page.
    authPage = null;
  }
}
