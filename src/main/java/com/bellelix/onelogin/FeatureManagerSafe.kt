package com.bellelix.onelogin

import android.util.Log
import com.mobile.auth.gatewayauth.manager.FeatureManager

/** Best-effort switches of the sign-in SDK's features; a failure is logged, never thrown. */
object FeatureManagerSafe {
    fun reduceNetworkAccess() {
        try {
            FeatureManager.getInstance().put("enableReduceNetworkAccess", true)
        } catch (e: Throwable) {
            Log.w("AliyunOneLogin", "reduceNetworkAccess failed", e)
        }
    }
}
