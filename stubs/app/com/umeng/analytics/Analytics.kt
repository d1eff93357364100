/* Stand-in for the Umeng analytics SDK, which no registry serves: init, and the events it is sent, kept in a list. */
package com.umeng.analytics

import android.content.Context

object Analytics {
    class Event(val name: String, val data: Map<String, Any?>?)

    var appKey: String? = null
    val events = mutableListOf<Event>()

    fun init(context: Context, appKey: String) {
        this.appKey = appKey
    }

    fun onEvent(context: Context, name: String, data: Map<String, Any?>?) {
        events += Event(name, data)
    }
}
