/*
 * Stand-in for the uni-app runtime (a host program): the base class of a native module. The host
 * sets mUniSDKInstance, the page instance whose context the module reads.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
