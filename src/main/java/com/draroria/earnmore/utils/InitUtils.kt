/*
 * Starts the outside SDKs with this app's ids and wraps analytics event sending. Each init is
 * independent of the others. Only atSdkInit suspends, resuming when the mediation SDK's init
 * callback fires; adSdkInit instead hands the success flag to its caller. createShortcuts
 * registers a single dynamic launcher shortcut whose intent carries its label as an extra.
 */
package com.draroria.earnmore.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Build
import com.adnet.sdk.AdNet
import com.blankj.utilcode.util.Utils
import com.draroria.earnmore.R
import com.kwad.sdk.api.KsAdSDK
import com.umeng.analytics.Analytics
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The inits of the outside SDKs (analytics, ads, content feed), the launcher shortcut and the
 * analytics events.
 */
object InitUtils {
    private const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"
    private const val AT_APP_ID = "YOUR_AT_APP_ID"
    private const val KS_APP_ID = "YOUR_KS_APP_ID"

    fun umengInit(context: Context) {
        Analytics.init(context, UMENG_APP_KEY)
    }

    /** Suspends until the ad mediation SDK has started. */
    suspend fun atSdkInit(context: Context) {
        // suspendCoroutine must be resumed exactly once: if the init callback never fires the
        // caller waits forever, and a second call would throw. The Boolean result is discarded.
        suspendCoroutine<Boolean> { cont ->
            AdNet.initMediation(context, AT_APP_ID) { cont.resume(it) }
        }
    }

    fun initKSSdk(context: Context) {
        KsAdSDK.init(context, KS_APP_ID)
    }

    /** A launcher shortcut that opens LaunchActivity with the extra "shortcut_name". */
    fun createShortcuts(context: Context) {
        // ShortcutManager exists only from API 25 (N_MR1), so older devices get no shortcut.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
        val name = context.getString(R.string.sdk_shortcut_withdraw)
        val intent = Intent(Intent.ACTION_VIEW)
            .setClassName(context, "com.draroria.earnmore.launch.LaunchActivity")
            .putExtra("shortcut_name", name)
        val shortcut = ShortcutInfo.Builder(context, "withdraw")
            .setShortLabel(name)
            .setIntent(intent)
            .build()
        // Assigning dynamicShortcuts replaces every dynamic shortcut, and the fixed id "withdraw"
        // means repeated calls leave just this one.
        context.getSystemService(ShortcutManager::class.java).dynamicShortcuts = listOf(shortcut)
    }

    /** The callback is told once, with whether the ad SDK started. */
    fun adSdkInit(context: Context, appId: String, appName: String, callback: (Any?) -> Unit) {
        // Only the success flag reaches callback; the SDK's second callback argument is dropped.
        AdNet.init(context, appId, appName) { success, _ -> callback(success) }
    }

    fun sendEvent(event: String, data: Map<String, Any?>? = null) {
        // Uses the application from Utils, so callers need no Context of their own.
        Analytics.onEvent(Utils.getApp(), event, data)
    }
}
