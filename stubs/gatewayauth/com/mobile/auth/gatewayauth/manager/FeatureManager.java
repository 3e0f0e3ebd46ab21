/*
 * Stand-in for the Aliyun phone-number sign-in SDK (com.mobile.auth.gatewayauth), a sign-in
 * service that no registry here serves. Only the members that AliyunOneLoginModule calls.
 */
package com.mobile.auth.gatewayauth.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FeatureManager {
  private static final FeatureManager INSTANCE = new FeatureManager();
  private final Map<String, Object> features = new ConcurrentHashMap<>();

  public static FeatureManager getInstance() {
    return INSTANCE;
  }

  public void put(String key, Object value) {
    features.put(key, value);
  }

  public Object get(String key) {
    return features.get(key);
  }
}
