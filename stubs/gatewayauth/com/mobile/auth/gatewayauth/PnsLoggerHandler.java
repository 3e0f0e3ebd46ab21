/*
 * Stand-in for the Aliyun phone-number sign-in SDK (com.mobile.auth.gatewayauth), a sign-in
 * service that no registry here serves. Only the members that AliyunOneLoginModule calls.
 */
package com.mobile.auth.gatewayauth;

public interface PnsLoggerHandler {
  void monitor(String s);

  void debug(String s);

  void info(String s);

  void warning(String s);

  void error(String s);

  void verbose(String s);
}
