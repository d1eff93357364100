/*
 * Wraps the VendorPush SDK under the fixed APP_ID: init reports through a callback whether
 * registration yielded a token, verifyInit suspends until the token query answers and returns a
 * PushResult, and verifyPreStart switches delivery on.
 */
package com.brararel.factorypush

import android.content.Context
import com.vendorpush.VendorPush
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The vendor push: init registers the app for a token, verifyInit asks whether a token is there,
 * verifyPreStart turns message delivery on.
 */
object FactoryPush {
    const val TAG = "FactoryPush"
    private const val APP_ID = "YOUR_PUSH_APP_ID"

    fun init(context: Context, callback: (Boolean) -> Unit) {
        VendorPush.register(context, APP_ID) { token, _ -> callback(token != null) }
    }

    /**
     * suspendCoroutine parks the caller until queryToken's callback resumes it; isSuccess is true
     * exactly when a token came back, and the error becomes message.
     */
    suspend fun verifyInit(context: Context): PushResult = suspendCoroutine { cont ->
        VendorPush.queryToken(context) { token, error ->
            cont.resume(PushResult(token != null, error))
        }
    }

    fun verifyPreStart(context: Context) {
        VendorPush.turnOn(context)
    }

    data class PushResult(val isSuccess: Boolean?, val message: String?)
}
