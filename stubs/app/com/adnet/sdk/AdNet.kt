/*
 * Stand-in for the ad network SDKs (the Pangle-style ad SDK and the ad mediation SDK), which no
 * registry serves: init, and ads of three formats (reward video, interstitial, splash) that load
 * and show without any picture. A shown ad reports a show id and an ecpm, then closes.
 */
package com.adnet.sdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object AdNet {
    /** Tests set this false to have every shown ad closed before it completes. */
    @JvmStatic var completeAds = true
    /** The ecpm each shown ad reports. */
    @JvmStatic var ecpm = 30.0
    var appId: String? = null
    var mediationAppId: String? = null
    private var shows = 0

    enum class Format { REWARD_VIDEO, INTERSTITIAL, SPLASH }

    interface ShowListener {
        fun onShow(showId: String, ecpm: Double)
        /** completed: watched to the end (a reward video's reward is verified). */
        fun onClose(completed: Boolean)
    }

    fun init(context: Context, appId: String, appName: String, callback: (Boolean, String?) -> Unit) {
        this.appId = appId
        callback(true, null)
    }

    fun initMediation(context: Context, appId: String, callback: (Boolean) -> Unit) {
        mediationAppId = appId
        callback(true)
    }

    fun load(format: Format, codeId: String) = Ad(format, codeId)

    class Ad(val format: Format, val codeId: String) {
        /** Shows on the main thread: no activity closes it at once, uncompleted. */
        fun show(activity: Activity?, scene: String?, listener: ShowListener) {
            Handler(Looper.getMainLooper()).post {
                if (activity == null) return@post listener.onClose(false)
                listener.onShow("${codeId}_${scene ?: format.name.lowercase()}_${++shows}", ecpm)
                listener.onClose(completeAds)
            }
        }
    }
}
