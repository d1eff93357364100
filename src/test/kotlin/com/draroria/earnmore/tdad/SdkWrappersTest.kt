/*
 * Tests FactoryPush.verifyInit before and after init, and checks that TDADUtils.openRewardVideoAd
 * passes on ad info only for an AdNet ad that completes. runMain carries out the suspending calls,
 * and suspendCoroutine turns the reward callback into a result that the test can return.
 */
package com.draroria.earnmore.tdad

import androidx.fragment.app.FragmentActivity
import com.adnet.sdk.AdNet
import com.brararel.factorypush.FactoryPush
import com.draroria.earnmore.runMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** The push check (FactoryPush) and the reward video (TDADUtils) over their SDK stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SdkWrappersTest {
    @Test fun pushVerifyFailsUntilInit() {
        val app = RuntimeEnvironment.getApplication()
        val before = runMain { FactoryPush.verifyInit(app) }
        assertEquals(false, before.isSuccess)
        assertFalse(before.message.isNullOrEmpty())

        var inited: Boolean? = null
        FactoryPush.init(app) { inited = it }
        assertEquals(true, inited)
        assertEquals(true, runMain { FactoryPush.verifyInit(app) }.isSuccess)
    }

    @Test fun rewardVideoGivesInfoOnlyWhenCompleted() {
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // Each call opens the ad and resumes with whatever AdInfoM the callback receives.
        val open = { runMain { suspendCoroutine<TDADUtils.AdInfoM> { c -> TDADUtils.openRewardVideoAd { c.resume(it) } } } }
        TDADUtils.loadRewardVideoAd()
        val info = open().info!!
        assertFalse(info.showId.isEmpty())
        // The delta is zero, so the ecpm must be passed through exactly as AdNet reports it.
        assertEquals(AdNet.ecpm, info.ecpm, 0.0)

        // completeAds is global on AdNet, so finally restores it and later tests still see
        // completed ads.
        AdNet.completeAds = false
        try {
            assertNull(open().info)
        } finally {
            AdNet.completeAds = true
        }
    }
}
