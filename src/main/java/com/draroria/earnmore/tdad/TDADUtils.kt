/*
 * Keeps one preloaded ad per format. Opening takes the preloaded ad, or loads one on the spot, and
 * starts loading the next one before showing. Each show fills an AdInfoM from the listener and
 * hands it to the callback when the ad closes.
 */
package com.draroria.earnmore.tdad

import com.adnet.sdk.AdNet
import com.blankj.utilcode.util.ActivityUtils

/**
 * The app's ads: keeps one loaded reward video and one loaded interstitial, shows them over the top
 * activity and loads the next one after each show.
 */
object TDADUtils {
    private const val REWARD_VIDEO_ID = "YOUR_REWARD_VIDEO_ID"
    private const val HALF_INTERS_ID = "YOUR_HALF_INTERS_ID"

    fun getInstance() = this

    var appHasInit = false
    private var rewardAd: AdNet.Ad? = null
    private var halfIntersAd: AdNet.Ad? = null

    fun loadRewardVideoAd() {
        rewardAd = AdNet.load(AdNet.Format.REWARD_VIDEO, REWARD_VIDEO_ID)
    }

    fun loadHalfIntersAd() {
        halfIntersAd = AdNet.load(AdNet.Format.INTERSTITIAL, HALF_INTERS_ID)
    }

    /**
     * The callback is told once, when the ad closes: info is null unless it was watched to the end.
     */
    fun openRewardVideoAd(callback: (AdInfoM) -> Unit) {
        // The ad to show is taken before loadRewardVideoAd replaces the field, so the preloaded
        // one is not lost.
        val ad = rewardAd ?: AdNet.load(AdNet.Format.REWARD_VIDEO, REWARD_VIDEO_ID)
        loadRewardVideoAd()
        show(ad, null, callback)
    }

    fun openHalfIntersAd(scene: String?, callback: (AdInfoM) -> Unit) {
        val ad = halfIntersAd ?: AdNet.load(AdNet.Format.INTERSTITIAL, HALF_INTERS_ID)
        loadHalfIntersAd()
        show(ad, scene, callback)
    }

    private fun show(ad: AdNet.Ad, scene: String?, callback: (AdInfoM) -> Unit) {
        val m = AdInfoM()
        // The ad is shown over whichever activity is on top, so callers need no activity of their
        // own.
        ad.show(ActivityUtils.getTopActivity(), scene, object : AdNet.ShowListener {
            override fun onShow(showId: String, ecpm: Double) {
                m.info = AdInfo(showId, ecpm)
            }

            override fun onClose(completed: Boolean) {
                // An ad closed early clears the info recorded at onShow, so callers get null info
                // for it.
                if (!completed) m.info = null
                callback(m)
            }
        })
    }

    class AdInfoM(var info: AdInfo? = null)

    class AdInfo(val showId: String, val ecpm: Double)
}
