/*
 * Turns the Flutter pay page into a suspend call that returns whether the payment happened.
 * startPay sets isPaying, registers a single watcher as both activity-lifecycle callback and
 * EventBus subscriber, then opens the page. The watcher notes any PAY_RESULT event. When the pay
 * page is destroyed, it unregisters itself from both, clears isPaying and resumes with what it
 * saw. Registration happens before the page starts, so neither signal can arrive unobserved.
 */
package com.draroria.savemoney

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.flutter.FlutterTransparentActivity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Pays an order on the Flutter pay page. isPaying holds while the page is up; the payment counts as
 * made when the page posted PAY_RESULT before it closed.
 */
object PayUtils {
    var isPaying = false

    suspend fun startPay(context: Context, orderId: String, cert: String): Boolean = suspendCoroutine { cont ->
        val app = context.applicationContext as Application
        val watcher = object : Application.ActivityLifecycleCallbacks {
            var paid = false

            @Subscribe
            fun onEvent(event: EventEntity) {
                if (event.event == EventEntity.PAY_RESULT) paid = true
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Only the destruction of a FlutterTransparentActivity whose initial route starts
                // with /payPage ends the wait; other activities closing are ignored.
                if (activity !is FlutterTransparentActivity || activity.initialRoute.startsWith("/payPage").not()) return
                // Unregistering from both before resuming keeps a later pay page's destruction
                // from resuming the same continuation a second time, which would throw.
                app.unregisterActivityLifecycleCallbacks(this)
                EventBus.getDefault().unregister(this)
                isPaying = false
                cont.resume(paid)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        }
        isPaying = true
        app.registerActivityLifecycleCallbacks(watcher)
        EventBus.getDefault().register(watcher)
        FlutterTransparentActivity.startPay(context, orderId, cert)
    }
}
