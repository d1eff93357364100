/*
 * Drives LoginUtils and LoginDialog through their AlertDialogs on a bare FragmentActivity, with
 * each test using its own BackendServer and device id d1. A helper starts the flow, then click
 * presses one button on each new dialog in order while the main looper idles. The result comes
 * back through a main-dispatcher job or through the dialog's result callback. The checks then
 * compare the local Api.SP state with the server's device record.
 */
package com.draroria.earnmore.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import androidx.fragment.app.FragmentActivity
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.draroria.backend.BackendServer
import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.idleUntil
import com.draroria.earnmore.runMain
import com.draroria.savemoney.LoginUtils
import com.phonelogin.sdk.PhoneLogin
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The phone sign-in (LoginUtils) and the WeChat login (LoginDialog) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    class Catcher {
        val events = mutableListOf<String>()
        /**
         * Keeps only the names of SM_MOBILE_LOGIN events, so other traffic on the default bus does
         * not disturb the check.
         */
        @Subscribe fun on(e: EventEntity) { if (e.event == EventEntity.SM_MOBILE_LOGIN) events += e.event }
    }

    /**
     * Started in the constructor; JUnit makes a new instance per test, so each test gets a fresh
     * server, stopped in tearDown.
     */
    private val server = BackendServer().start()
    private lateinit var activity: FragmentActivity

    @Before fun setUp() {
        Api.App.host = server.url
        ApiNet.instance.headersCallback = { mapOf("deviceId" to "d1") }
        // Each test starts unbound, whatever an earlier test left in Api.SP.
        Api.SP.phoneBind = false
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After fun tearDown() {
        server.stop()
        // simPhone is static and the phone test changes it, so it is set back for later tests.
        PhoneLogin.simPhone = "13800138000"
    }

    /**
     * The dialog pressed last; click waits for a different one, so a dialog still showing from the
     * previous press is not pressed again.
     */
    private var clicked: Dialog? = null

    /** Clicks a button of each new dialog in turn (a click is handled when the looper idles). */
    private fun click(vararg buttons: Int) = buttons.forEach { which ->
        idleUntil { ShadowDialog.getLatestDialog().let { it !== clicked && it?.isShowing == true } }
        clicked = ShadowDialog.getLatestDialog()
        (clicked as AlertDialog).getButton(which).performClick()
    }

    @OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
    private fun phoneLogin(vararg buttons: Int): Boolean {
        // LoginUtils.start suspends on its dialogs while click presses them from the test thread.
        val job = GlobalScope.async(Dispatchers.Main) { LoginUtils.start(activity) }
        click(*buttons)
        idleUntil { job.isCompleted }
        return job.getCompleted()
    }

    @Test fun phoneLoginBindsThroughTheBackend() {
        // Declining the first dialog ends the login with false.
        assertFalse(phoneLogin(BUTTON_NEGATIVE))
        PhoneLogin.simPhone = "12345"
        // With the five-digit simPhone, accepting still fails and the phone stays unbound.
        assertFalse(phoneLogin(BUTTON_POSITIVE))
        assertFalse(Api.SP.isPhoneBind)

        PhoneLogin.simPhone = "13912345678"
        val catcher = Catcher().also { EventBus.getDefault().register(it) }
        // The finally block unregisters the catcher even if the assertion fails, so later tests
        // never deliver to it.
        try {
            assertTrue(phoneLogin(BUTTON_POSITIVE))
        } finally {
            EventBus.getDefault().unregister(catcher)
        }
        assertEquals(listOf(EventEntity.SM_MOBILE_LOGIN), catcher.events)
        assertEquals("13912345678", Api.SP.phone)
        assertTrue(Api.SP.isPhoneBind && Api.SP.login)
        // The backend stores the number on the device named by the deviceId header.
        assertEquals("13912345678", server.devices["d1"]!!.phone)
        // Bound: no dialog, no activity needed.
        assertTrue(runMain { LoginUtils.start(null) })
    }

    private fun wxLogin(vararg buttons: Int): Boolean? {
        var got: Boolean? = null
        // got stays null until the dialog reports, so the wait below ends on the first result.
        LoginDialog(activity).apply { setResultCallback { got = it } }.show()
        click(*buttons)
        idleUntil { got != null }
        return got
    }

    @Test fun wechatLoginStoresTheProfile() {
        // Declining at once gives false; accepting the first dialog and declining the second also
        // gives false and leaves the device unbound, which counts as false when the server has no
        // record yet.
        assertEquals(false, wxLogin(BUTTON_NEGATIVE))
        assertEquals(false, wxLogin(BUTTON_POSITIVE, BUTTON_NEGATIVE))
        assertFalse(server.devices["d1"]?.bind ?: false)

        // Two acceptances bind the device and copy its token and nickname into Api.SP; the avatar
        // path is built from the user id, e.g. "/img/head_7.png" for user 7.
        assertEquals(true, wxLogin(BUTTON_POSITIVE, BUTTON_POSITIVE))
        val device = server.devices["d1"]!!
        assertTrue(device.bind)
        assertEquals(device.token, Api.SP.token)
        assertEquals(device.nickName, Api.SP.nickname)
        assertEquals("/img/head_${device.userId}.png", Api.SP.headImg)
    }
}
