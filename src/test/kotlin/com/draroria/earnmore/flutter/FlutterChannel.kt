/*
 * Lets tests drive Flutter pages from their Dart side. Page wraps a built FlutterActivity and
 * feeds method calls into its engine's messenger as the Dart side would, and Reply records each
 * answer. FlutterChannelTest owns a BackendServer per test and subscribes itself to EventBus to
 * collect posted events. It opens pages through a fresh host activity and waits for the dialogs
 * and toasts a call brings up. After each test the pages are destroyed and the bus subscription is
 * dropped.
 */
package com.draroria.earnmore.flutter

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.draroria.backend.BackendServer
import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.idleUntil
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * These must equal the channel names the app registers its handlers on.
 */
const val METHODS = "f_earn_more_method_channel"
const val EVENTS = "f_earn_more_event_channel"

/** The replies one Dart call gets: each success value, "error CODE MSG" or "notImplemented". */
open class Reply : MethodChannel.Result {
    /**
     * Every answer in arrival order; ask expects exactly one entry.
     */
    val all = mutableListOf<Any?>()
    override fun success(result: Any?) { all += result }
    /**
     * An error becomes one string built from its code and message.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { all += "error $errorCode $errorMessage" }
    override fun notImplemented() { all += "notImplemented" }
}

/** A Flutter page opened from host by its start helper, and its Dart side. */
class Page(val host: Activity, val controller: ActivityController<out FlutterActivity>) {
    val activity: FlutterActivity get() = controller.get()
    /**
     * The !! fails if the activity has no engine yet.
     */
    val dart get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /** Dart calls method; the replies come as the looper idles. */
    fun call(method: String, args: Any? = null) = Reply().also { dart.callFromDart(METHODS, method, args, it) }

    /** Dart calls method, act answers its dialogs, then its one reply comes. */
    fun ask(method: String, args: Any? = null, act: () -> Unit = {}): Any? = call(method, args).let { r ->
        act()
        idleUntil { r.all.isNotEmpty() }
        // act has already run, so its dialog answers are in; single() fails if more than one reply
        // arrived by now.
        r.all.single()
    }
}

/** Per test: the backend for device d1, the events posted, the pages opened (destroyed after). */
abstract class FlutterChannelTest {
    /**
     * Started when the test instance is made, so each test has its own server.
     */
    val server = BackendServer().start()
    val app get() = shadowOf(RuntimeEnvironment.getApplication())
    val events = mutableListOf<EventEntity>()
    private val pages = mutableListOf<Page>()
    private var handled: Dialog? = null
    private var toasts = 0

    /**
     * APP_RELAUNCH is left out, so tests see only the events the pages post.
     */
    @Subscribe fun on(e: EventEntity) { if (e.event != EventEntity.APP_RELAUNCH) events += e }
    /**
     * Values of the recorded events with that name, in posting order.
     */
    fun events(name: String) = events.filter { it.event == name }.map { it.value }

    @Before fun startBackend() {
        Api.App.host = server.url
        ApiNet.instance.headersCallback = { mapOf("deviceId" to "d1") }
        Api.SP.phoneBind = false
        EventBus.getDefault().register(this)
    }

    @After fun stopBackend() {
        EventBus.getDefault().unregister(this)
        // runCatching keeps one failing destroy from skipping the others and server.stop.
        pages.forEach { runCatching { it.controller.destroy() } }
        server.stop()
    }

    /** The page that start opens from a new host activity. */
    @Suppress("UNCHECKED_CAST")
    fun open(start: (Activity) -> Unit): Page {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Clearing first makes the next started activity the one start opens.
        app.clearNextStartedActivities()
        start(host)
        val intent = app.nextStartedActivity
        // The concrete class comes from the intent, so FlutterMainActivity and
        // FlutterTransparentActivity pages both work; building with the intent passes on their
        // route extras.
        val cls = Class.forName(intent.component!!.className) as Class<FlutterActivity>
        return Page(host, Robolectric.buildActivity(cls, intent).setup()).also { pages += it }
    }

    fun started() = app.nextStartedActivity

    /** Waits for the next dialog shown. */
    fun dialog(): Dialog {
        // Ends only on a showing dialog other than the one handled last.
        idleUntil { ShadowDialog.getLatestDialog().let { it !== handled && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog().also { handled = it }
    }

    fun press(which: Int) = (dialog() as AlertDialog).getButton(which).performClick()

    fun tap(id: Int) = dialog().findViewById<View>(id).performClick()

    /** Waits for the next toast and gives its text. */
    fun toast(): String {
        idleUntil { ShadowToast.shownToastCount() > toasts }
        // Remembers the count, so the next call waits for a newer toast.
        toasts = ShadowToast.shownToastCount()
        // Reads android.R.id.message from the toast's view; a toast without a view fails at the
        // !!.
        return ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text.toString()
    }
}
