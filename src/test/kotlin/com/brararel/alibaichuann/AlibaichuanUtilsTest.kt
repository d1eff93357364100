/*
 * Robolectric checks of the result objects from AlibaichuanUtils. Login is refused before init;
 * login and logout then succeed in order; openByUrl and authByClientKey each show a success and a
 * failure shape. Every call goes through runMain, and the assertions read isSuccess, message,
 * code, userId and data.
 */
package com.brararel.alibaichuann

import android.app.Activity
import com.baichuan.nb_trade.core.AlibcTradeSDK
import com.draroria.earnmore.MyApp
import com.draroria.earnmore.runMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlibaichuanUtilsTest {

    @Test
    fun loginNeedsInitAndLogoutNeedsLogin() {
        // the SDK stand-in's state outlives a test: start before its init, signed out
        AlibcTradeSDK::class.java.getDeclaredField("inited").apply { isAccessible = true }.setBoolean(null, false)
        // Logs out only when already signed in, because a logout while signed out is itself
        // expected to fail further down.
        if (AlibaichuanUtils.checkLogin()) runMain { AlibaichuanUtils.logout() }
        val early = runMain { AlibaichuanUtils.login() }
        assertFalse(early.isSuccess)
        assertNotNull(early.message)

        assertTrue(runMain { AlibaichuanUtils.initUtils(MyApp.instance) }.isSuccess)
        val login = runMain { AlibaichuanUtils.login() }
        assertTrue(login.isSuccess)
        assertNotNull(login.userId)
        assertTrue(AlibaichuanUtils.checkLogin())

        assertTrue(runMain { AlibaichuanUtils.logout() }.isSuccess)
        assertFalse(AlibaichuanUtils.checkLogin())
        // A second logout fails and carries an error code.
        val again = runMain { AlibaichuanUtils.logout() }
        assertFalse(again.isSuccess)
        assertNotNull(again.code)
    }

    @Test
    fun openByUrlAndAuthByClientKey() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A non-empty url opens; the empty one below fails with a message.
        assertTrue(runMain { AlibaichuanUtils.openByUrl(activity, "https://item.taobao.example/1") }.isSuccess)
        val bad = runMain { AlibaichuanUtils.openByUrl(activity, "") }
        assertFalse(bad.isSuccess)
        assertNotNull(bad.message)

        val token = runMain { AlibaichuanUtils.authByClientKey(activity, 0, "app", "key1") }
        assertTrue(token.isSuccess)
        assertTrue((token.data as String).isNotEmpty())
        // An empty client key is refused with neither a token nor a code.
        val refused = runMain { AlibaichuanUtils.authByClientKey(activity, 0, "app", "") }
        assertFalse(refused.isSuccess)
        assertNull(refused.data)
        assertEquals(null, refused.code)
    }
}
