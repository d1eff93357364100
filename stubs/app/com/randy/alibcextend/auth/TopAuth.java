/* Stand-in for the Taobao (Alibaichuan) SDK, which no registry serves: only what AlibaichuanUtils calls. */
package com.randy.alibcextend.auth;

import android.app.Activity;

public final class TopAuth {
    /** Gives a token for a non-empty app key, an error otherwise. */
    public static void showAuthDialog(Activity activity, int logo, String appName, String appKey, AuthCallback callback) {
        if (appKey == null || appKey.isEmpty()) {
            callback.onError("-5", "appKey为空");
        } else {
            callback.onSuccess("token_" + appKey + "_" + Integer.toHexString((appName + appKey).hashCode()), "86400");
        }
    }
}
