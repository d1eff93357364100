/*
 * Turns the utility library's app-status callbacks into an APP_RELAUNCH EventBus post on every
 * return to the foreground. Going to the background posts nothing.
 */
package com.draroria.savemoney

import android.app.Activity
import com.blankj.utilcode.util.Utils
import com.draroria.earnmore.entity.EventEntity
import org.greenrobot.eventbus.EventBus

/** Posts APP_RELAUNCH each time the app comes back to the front. */
class AppStatusListener : Utils.OnAppStatusChangedListener {
    override fun onForeground(activity: Activity?) {
        EventBus.getDefault().post(EventEntity(EventEntity.APP_RELAUNCH))
    }

    override fun onBackground(activity: Activity?) {}
}
