/*
 * Sets MyApp.instance when the process starts, then initialises the utility library with the
 * application.
 */
package com.draroria.earnmore

import android.app.Application
import com.blankj.utilcode.util.Utils

class MyApp : Application() {
    companion object {
        lateinit var instance: MyApp
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Utils.init(this)
    }
}
