/*
 * Gives the savemoney pages one setup path and one coroutine scope. onCreateView inflates
 * getLayoutId() and keeps the result in baseView, and the framework's onViewCreated then calls the
 * subclass's no-argument hook, where baseView is ready. The MainScope is cancelled in onDestroy.
 */
package com.brararel.savemoney.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * The savemoney pages' base: inflates getLayoutId() into baseView, then calls onViewCreated().
 * Its coroutines run on the main thread and end with the fragment.
 */
abstract class SMBaseFragment : Fragment(), CoroutineScope by MainScope() {
    lateinit var baseView: View

    abstract fun getLayoutId(): Int

    abstract fun onViewCreated()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Not attached here, because the fragment manager attaches the returned view itself.
        baseView = inflater.inflate(getLayoutId(), container, false)
        return baseView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreated()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends every coroutine started on the fragment, including fetches still in progress; a
        // cancelled scope starts nothing launched after this.
        cancel()
    }
}
