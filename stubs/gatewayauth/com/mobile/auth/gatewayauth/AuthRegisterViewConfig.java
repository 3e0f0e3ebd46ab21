/*
 * Stand-in for the Aliyun phone-number sign-in SDK (com.mobile.auth.gatewayauth), a sign-in
 * service that no registry here serves. Only the members that AliyunOneLoginModule calls.
 */
package com.mobile.auth.gatewayauth;

import android.view.View;

public class AuthRegisterViewConfig {
  public final View view;
  public final int rootViewId;

  AuthRegisterViewConfig(View view, int rootViewId) {
    this.view = view;
    this.rootViewId = rootViewId;
  }

  public static class Builder {
    private View view;
    private int rootViewId;

    public Builder setView(View view) {
      this.view = view;
      return this;
    }

    public Builder setRootViewId(int rootViewId) {
      this.rootViewId = rootViewId;
      return this;
    }

    public AuthRegisterViewConfig build() {
      return new AuthRegisterViewConfig(view, rootViewId);
    }
  }
}
