/*
 * Shared Robolectric helpers: main-looper idling loops with a ten-second limit, draining of
 * started intents, EventBus capture and reset, toast text reading, and a full launch to the main
 * screen. The idle helpers are what let main-dispatcher coroutines and posted callbacks advance
 * from the test thread. launchToMain registers each main screen it builds in openMains, and
 * closeMains must run afterwards to destroy them. freshEventBus replaces the default bus so
 * subscribers left by earlier tests stop receiving.
 */
package com.draroria.earnmore

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf

/** Runs block on the main dispatcher, idling the main looper until it ends (10 s at most). */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
fun <T> runMain(block: suspend CoroutineScope.() -> T): T {
    // The main looper only runs when idled, so the block advances only inside the idleUntil below;
    // getCompleted rethrows the block's exception if it failed.
    val job = GlobalScope.async(Dispatchers.Main) { block() }
    idleUntil { job.isCompleted }
    return job.getCompleted()
}

/** Idles the main looper until done() holds (10 s at most). */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // done is checked before idling, so a condition that already holds returns at once without
    // running the looper.
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets background threads, such as network replies, post their results before
        // the next idle.
        Thread.sleep(5)
    }
}

/** Idles the main looper for about ms milliseconds, letting background work land. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    // With ms of 0 or less the loop never runs and the looper is not idled.
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The activities started since the last call, newest last. */
fun startedIntents(): List<android.content.Intent> {
    val app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
    // Each nextStartedActivity call removes the intent it returns, so a second call gives only
    // activities started after the first; the sequence stops at the first null.
    return generateSequence { app.nextStartedActivity }.toList()
}

/** Records the EventBus events posted while it is registered. */
class EventRecorder {
    val events = mutableListOf<com.draroria.earnmore.entity.EventEntity>()

    @org.greenrobot.eventbus.Subscribe
    fun on(event: com.draroria.earnmore.entity.EventEntity) {
        events.add(event)
    }

    /**
     * Returns the recorder itself, so construction and registration fit in one expression; nothing
     * here unregisters it.
     */
    fun register() = apply { org.greenrobot.eventbus.EventBus.getDefault().register(this) }
}

/**
 * Starts the app as a person does: LaunchActivity as a returning user (both consents given) against
 * server, then the SaveMoneyMainActivity it opens, built from the intent it started.
 */
fun launchToMain(server: com.draroria.backend.BackendServer): com.draroria.savemoney.SaveMoneyMainActivity {
    com.brararel.kwnet.Api.App.configHost = server.url
    com.brararel.kwnet.Api.SP.userAccept = true
    com.brararel.kwnet.Api.SP.secAccept = true
    org.robolectric.Robolectric.buildActivity(com.draroria.earnmore.launch.LaunchActivity::class.java).setup()
    var main: android.content.Intent? = null
    idleUntil {
        // main ?: keeps the first match found, and lastOrNull takes the newest main intent within
        // one batch; the other intents drained here are dropped.
        main = main ?: startedIntents().lastOrNull { it.component?.className == com.draroria.savemoney.SaveMoneyMainActivity::class.java.name }
        main != null
    }
    val controller = org.robolectric.Robolectric.buildActivity(com.draroria.savemoney.SaveMoneyMainActivity::class.java, main).setup()
    // Kept so closeMains can destroy it.
    openMains.add(controller)
    idleFor(500)
    return controller.get()
}

/**
 * Top-level, so it outlives a single test; only closeMains empties it.
 */
private val openMains = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

/** Destroys the main screens launchToMain opened: their countdown stops and they leave the EventBus. */
fun closeMains() {
    // Pause, stop, destroy follows the lifecycle order the controller expects.
    openMains.forEach { it.pause().stop().destroy() }
    openMains.clear()
}

/** The text of the newest toast, whether made with a text or with a view (as utilcode's ToastUtils does). */
fun latestToastText(): String? {
    val toast = org.robolectric.shadows.ShadowToast.getLatestToast() ?: return null
    // A toast made with text answers directly; otherwise the first TextView found depth-first in
    // its custom view gives the text.
    org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.let { return it }
    fun find(v: android.view.View?): String? = when (v) {
        is android.widget.TextView -> v.text.toString()
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    return find(toast.view)
}

/** A new default EventBus, so no activity of an earlier test still receives events. */
fun freshEventBus() {
    // Reflection clears EventBus's static defaultInstance field, so the next getDefault builds a
    // new bus with no subscribers.
    org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
}
