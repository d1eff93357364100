/*
 * Wraps a coroutine continuation as a plain function, so a callback that delivers ad info resumes
 * the suspended caller.
 */
package com.draroria.earnmore.flutter

import com.draroria.earnmore.tdad.TDADUtils

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AdInfoCallback(private val continuation: Continuation<TDADUtils.AdInfoM>) : (TDADUtils.AdInfoM) -> Unit {
    override fun invoke(adInfo: TDADUtils.AdInfoM) {
        continuation.resume(adInfo)
    }
}
