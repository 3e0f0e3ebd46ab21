/*
 * Stand-in for the Aliyun phone-number sign-in SDK (com.mobile.auth.gatewayauth), a sign-in
 * service that no registry here serves. Only the members that AliyunOneLoginModule calls.
 */
package com.mobile.auth.gatewayauth.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRet {
  private String code;
  private String msg;
  private String token;

  public String getCode() {
    return code;
  }

  public String getMsg() {
    return msg;
  }

  public String getToken() {
    return token;
  }

  public static TokenRet fromJson(String json) throws JSONException {
    JSONObject object = new JSONObject(json);
    TokenRet ret = new TokenRet();
    ret.code = object.optString("code", null);
    ret.msg = object.optString("msg", null);
    ret.token = object.optString("token", null);
    return ret;
  }

  /** The JSON that the SDK hands its listeners. */
  public static String toJson(String code, String msg, String token) {
    try {
      return new JSONObject().put("code", code).put("msg", msg).putOpt("token", token).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
