/*
 * Stand-in for the phone vendors' push SDKs, which no registry serves: registering gives a token,
 * kept on the device (SharedPreferences); the token query tells it, or that none was registered.
 */
package com.vendorpush

import android.content.Context

object VendorPush {
    private fun sp(context: Context) = context.getSharedPreferences("vendorpush", Context.MODE_PRIVATE)

    fun register(context: Context, appId: String, callback: (String?, String?) -> Unit) {
        val token = "push_${appId}_${context.packageName.hashCode().toUInt()}"
        sp(context).edit().putString("token", token).apply()
        callback(token, null)
    }

    fun queryToken(context: Context, callback: (String?, String?) -> Unit) {
        val token = sp(context).getString("token", null)
        if (token == null) callback(null, "推送未注册") else callback(token, null)
    }

    /** Starts delivering messages to a registered app. */
    fun turnOn(context: Context) {
        sp(context).edit().putBoolean("on", true).apply()
    }
}
