/*
 * Stand-in for the uni-app runtime (a host program): the callback that a JS caller passes in.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
