/*
 * Stand-in for the com.mostone location manager library, which cannot be had here: it does the
 * library's work with Android's own LocationManager (the newest last known location of the enabled
 * providers) and Geocoder, off the main thread, and hands the addresses (null without a location)
 * to the callback on that thread.
 */
package com.mostone.locationmanager

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import java.util.Locale

class LocationManagerHelper private constructor() {
    companion object {
        private val helper = LocationManagerHelper()

        @JvmStatic
        fun getInstance(): LocationManagerHelper = helper
    }

    @SuppressLint("MissingPermission")
    fun build(context: Context, callback: (List<Address>?) -> Unit) {
        val appContext = context.applicationContext
        Thread {
            val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            val addresses = location?.let {
                try {
                    Geocoder(appContext, Locale.getDefault()).getFromLocation(it.latitude, it.longitude, 1)
                } catch (e: Exception) {
                    null
                }
            }
            callback(addresses)
        }.start()
    }
}
