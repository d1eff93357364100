/*
 * Runs the launch screen end to end under Robolectric against a local BackendServer. Each test
 * seeds the Api preferences, builds LaunchActivity, and then either answers the dialog it raises
 * or waits for SaveMoneyMainActivity to be started. JUnit makes a new instance for each test, so
 * every test gets a server of its own, and stop() shuts it down afterwards. Values in Api.SP
 * outlast an activity, so tests that build a second activity reset the flags they need first.
 */
package com.draroria.earnmore.launch

import android.app.AlertDialog
import android.app.Dialog
import android.widget.TextView
import com.brararel.kwnet.Api
import com.draroria.backend.BackendServer
import com.draroria.earnmore.R
import com.draroria.earnmore.flutter.FlutterMainActivity
import com.draroria.earnmore.idleFor
import com.draroria.earnmore.idleUntil
import com.draroria.earnmore.startedIntents
import com.draroria.savemoney.SaveMoneyMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val server = BackendServer().start()

    @After
    fun stop() = server.stop()

    /**
     * Both consent flags follow accepted, so true goes straight to the backend and false brings up
     * the consent dialog. The fixed deviceId is the key that later tests look up in
     * server.devices.
     */
    private fun launch(accepted: Boolean): LaunchActivity {
        Api.App.configHost = server.url
        Api.SP.userAccept = accepted
        Api.SP.secAccept = accepted
        Api.SP.deviceId = "zdd7_phone1"
        return Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    }

    private fun waitForMain() {
        // The main screen counts as opened only when a started intent names SaveMoneyMainActivity
        // by class. Other intents, such as the privacy page, are ignored.
        idleUntil { startedIntents().any { it.component?.className == SaveMoneyMainActivity::class.java.name } }
    }

    @Test
    fun returningUserStoresTheProfileAndOpensTheMainScreen() {
        val launch = launch(true)
        waitForMain()
        assertEquals(server.url, Api.App.host)
        // getValue throws if the device never registered, so this line also proves the launch
        // reached the backend with the seeded id.
        val device = server.devices.getValue("zdd7_phone1")
        assertEquals(device.token, Api.SP.token)
        assertEquals(device.userId, Api.SP.userId)
        assertEquals("杭州市", Api.SP.city)
        assertTrue(Api.SP.isNewDevice)
        assertTrue(Api.SP.rebateSwitch)
        assertTrue(launch.isFinishing)
    }

    @Test
    fun emptyHostOffersRetryAndClose() {
        // With an empty configHost the launch shows an AlertDialog whose positive button retries
        // and whose negative button closes.
        Api.App.configHost = ""
        Api.SP.userAccept = true
        Api.SP.secAccept = true
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        idleFor(300)
        // Retried with the backend set, the launch goes on.
        Api.App.configHost = server.url
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForMain()

        // The host is emptied again for a fresh activity, and this time the negative button must
        // finish it.
        Api.App.configHost = ""
        val again = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idleFor(300)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleFor(100)
        assertTrue(again.isFinishing)
    }

    @Test
    fun refusedDeviceIsToldAndClosed() {
        // Blocking the seeded id before the launch makes the backend refuse this device.
        server.blockedDevices.add("zdd7_phone1")
        val launch = launch(true)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("当前设备不可用", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleFor(300)
        assertTrue(launch.isFinishing)
        // After a refusal no intent for the main screen may have been started.
        assertFalse(startedIntents().any { it.component?.className == SaveMoneyMainActivity::class.java.name })
    }

    @Test
    fun newUserConsentAcceptedOrRefused() {
        val launch = launch(false)
        idleFor(200)
        val consent: Dialog = ShadowDialog.getLatestDialog()
        // The privacy link must start exactly one intent, the Flutter host with a normalWeb route.
        consent.findViewById<TextView>(R.id.tv_privacy).performClick()
        val privacy = startedIntents().single()
        assertEquals(FlutterMainActivity::class.java.name, privacy.component?.className)
        assertTrue(privacy.getStringExtra("route")!!.startsWith("/page/normalWeb"))
        consent.findViewById<TextView>(R.id.btn_accept).performClick()
        waitForMain()
        assertTrue(Api.SP.userAccept && Api.SP.secAccept)

        // Only userAccept is reset, so the consent dialog appears again, and refusing it must
        // finish that activity and leave the flag false.
        Api.SP.userAccept = false
        val refused = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idleFor(200)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_refuse).performClick()
        idleFor(100)
        assertTrue(refused.isFinishing)
        assertFalse(Api.SP.userAccept)
        // The first activity finished once it handed over to the main screen.
        assertTrue(launch.isFinishing)
    }
}
