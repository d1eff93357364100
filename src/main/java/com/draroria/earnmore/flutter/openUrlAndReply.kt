/*
 * Handles a Flutter channel call that opens a URL through the Alibaichuan helper, toasts the
 * failure message, and replies with whether opening succeeded.
 */
package com.draroria.earnmore.flutter

import com.draroria.earnmore.utils.showToast
import com.brararel.alibaichuann.AlibaichuanUtils

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal suspend fun openUrlAndReply(
    call: MethodCall,
    handler: FlutterHandler,
    result: MethodChannel.Result,
) {
    val url = call.argument<String>("url")
    // A missing url argument is passed on as an empty string.
    val entity = AlibaichuanUtils.openByUrl(
        handler.activity,
        url ?: ""
    )
    if (!entity.isSuccess) {
        showToast(entity.message)
    }
    result.success(entity.isSuccess)
}
