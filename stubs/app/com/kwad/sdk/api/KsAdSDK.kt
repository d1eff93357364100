/*
 * Stand-in for the KS (Kuaishou) content SDK, which no registry serves: init and the content page,
 * a plain fragment listing "内容" items.
 */
package com.kwad.sdk.api

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment

object KsAdSDK {
    var appId: String? = null

    fun init(context: Context, appId: String): Boolean {
        this.appId = appId
        return true
    }

    fun getLoadManager() = KsLoadManager
}

object KsLoadManager {
    fun loadContentPage(scene: KsScene) = KsContentPage(scene)
}

class KsScene private constructor(val posId: Long) {
    class Builder(private val posId: Long) {
        fun build() = KsScene(posId)
    }
}

class KsContentPage(val scene: KsScene) {
    private val fragment by lazy { KsContentFragment() }

    fun getFragment(): Fragment = fragment
}

class KsContentFragment : Fragment() {
    /**
     * Shows twenty fixed text rows, unlike the KS content page, which shows a video feed loaded
     * from the network.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(inflater.context).apply {
            adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, (1..20).map { "内容 $it" })
        }
}
