/*
 * Checks how WebViewActivity handles navigation, request headers and WebChromeClient callbacks,
 * and how SignActivity signs the first day, all through Robolectric shadows. open() starts the
 * page the way the app does, with WebViewActivity.startActivity from a plain host activity, and
 * then builds the activity from the captured intent so its extras are real. Assertions read the
 * shadow WebView's last loaded URL and headers, the started intents and the latest toast. The sign
 * test starts its own BackendServer and points Api.App.host and the deviceId header at it.
 */
package com.draroria.earnmore.nativeWeb

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.draroria.backend.BackendServer
import com.draroria.earnmore.R
import com.draroria.earnmore.activity.SignActivity
import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.freshEventBus
import com.draroria.earnmore.idleFor
import com.draroria.earnmore.idleUntil
import com.draroria.earnmore.latestToastText
import com.draroria.earnmore.startedIntents
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class WebAndSignTest {
    private val base = "https://h5.savemoney.example/act/index.html"

    /**
     * referer decides the extra behaviour. A payment referer is sent as a header on pay pages, and
     * a located referer first asks for the location.
     */
    private fun open(referer: String): WebViewActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        WebViewActivity.startActivity(host, "活动", referer, base)
        // The last started intent is the one startActivity just produced, so the built activity
        // gets the real title, referer and url extras.
        val web = Robolectric.buildActivity(WebViewActivity::class.java, startedIntents().last()).setup().get()
        idleFor(200)
        return web
    }

    /**
     * Grants the permissions on the shadow application, so permission checks inside the activity
     * see them as granted.
     */
    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    @Test
    fun webPageBackCloseAndRefererRules() {
        val web = open("https://pay.savemoney.example")
        val webView = web.findViewById<WebView>(R.id.webView)
        assertEquals("活动", web.findViewById<TextView>(R.id.tvWebTitle).text.toString())
        assertEquals(base, shadowOf(webView).lastLoadedUrl)

        // a tenpay page is loaded with the referer; app schemes leave for their app
        val client = shadowOf(webView).webViewClient
        // The return value is ignored. The test checks that the pay page was loaded with exactly
        // one extra header, Referer, set to the referer given to open().
        client.shouldOverrideUrlLoading(webView, "https://wx.tenpay.com/pay?id=1")
        assertEquals(mapOf("Referer" to "https://pay.savemoney.example"), shadowOf(webView).lastAdditionalHttpHeaders)
        client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?id=1")
        // single() passes because the intent from open() was already taken by an earlier
        // startedIntents() call, leaving only the scheme intent.
        val scheme = startedIntents().single()
        assertEquals(Intent.ACTION_VIEW to Uri.parse("weixin://wap/pay?id=1"), scheme.action to scheme.data)

        // back away from the first page returns to it; on it, two taps within 2 s close the page
        val back = web.findViewById<View>(R.id.nivBack)
        back.performClick()
        assertEquals(base, shadowOf(webView).lastLoadedUrl)
        back.performClick()
        assertEquals("2秒内再次点击退出", latestToastText())
        assertFalse(web.isFinishing)
        back.performClick()
        assertTrue(web.isFinishing)
        // The tap lands on an activity that is already finishing, and it only has to pass without
        // an error.
        web.findViewById<View>(R.id.tvClose).performClick()
    }

    @Test
    fun webPagePermissionsAndTheLocatedReferer() {
        // A fresh EventBus keeps sticky events from other tests out of the GET_LOCATION check
        // below.
        freshEventBus()
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val web = open("https://static.am.xiaojukeji.com/ride")
        val webView = web.findViewById<WebView>(R.id.webView)
        // the located referer asks for the location first, then loads
        assertEquals(EventEntity.GET_LOCATION, EventBus.getDefault().getStickyEvent(EventEntity::class.java)?.event)
        assertEquals(base, shadowOf(webView).lastLoadedUrl)

        var allowed: Boolean? = null
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://static.am.xiaojukeji.com",
            GeolocationPermissions.Callback { _, allow, _ -> allowed = allow })
        // The answer is waited for instead of read at once, so a grant delivered later also
        // passes.
        idleUntil { allowed == true }

        // the file chooser needs the camera and storage; with them it opens the chooser
        var picked: Array<Uri>? = arrayOf()
        val files = ValueCallback<Array<Uri>> { picked = it }
        // Without camera and storage permissions the chooser is refused and false is returned.
        assertFalse(shadowOf(webView).webChromeClient.onShowFileChooser(webView, files, null))
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Clears the intents collected so far, so last() below is the chooser.
        startedIntents()
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()) // as on a phone
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the camera intent resolve, so it
        // becomes the chooser's single initial intent.
        shadowOf(web.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "cam.Take" } })
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, files, null))
        val chooser = startedIntents().last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // the camera gets a content uri to write to; an OK with no picture still answers the page
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals("content", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.scheme)
        // An OK result whose Intent has no data must still reach the page's callback, with null.
        shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, Intent())
        assertNull(picked)
    }

    @Test
    fun signPageSignsTheFirstOpenDay() {
        val server = BackendServer().start()
        Api.App.host = server.url
        // Every request carries this deviceId header, which is the key read from server.devices
        // below.
        ApiNet.instance.headersCallback = { mapOf("deviceId" to "zdd7_sign") }
        val sign = Robolectric.buildActivity(SignActivity::class.java).setup().get()
        val days = sign.findViewById<LinearLayout>(R.id.ll_sign_days)
        // The first row's text ends with the signed marker only after the sign request has come
        // back.
        idleUntil { (days.getChildAt(0) as? TextView)?.text?.endsWith("已签到") == true }
        assertEquals(1, server.devices.getValue("zdd7_sign").signedDays)
        // The second day keeps its unsigned text, which shows that only one day was signed.
        assertEquals("第2天  +20  未到", (days.getChildAt(1) as TextView).text.toString())
        server.stop()
    }
}
