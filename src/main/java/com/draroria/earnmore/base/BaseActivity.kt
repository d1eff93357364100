/*
 * Gives activities a fixed start-up order and a main-thread coroutine scope tied to their
 * lifetime.
 */
package com.draroria.earnmore.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Sets getLayoutId() as the content, then calls the no-argument onCreate(). Its coroutines run on
 * the main thread and end with the activity.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    abstract fun getLayoutId(): Int

    abstract fun onCreate()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // Runs after setContentView, so subclasses can already find their views.
        onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops requests that are still running, so none of them resumes into
        // a destroyed activity.
        cancel()
    }
}
