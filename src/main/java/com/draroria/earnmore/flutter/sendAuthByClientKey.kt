/*
 * Runs Alibaichuan client-key authorization from the handler's activity and replies to the Flutter
 * channel with the entity's data payload.
 */
package com.draroria.earnmore.flutter

import com.brararel.alibaichuann.AlibaichuanUtils

import io.flutter.plugin.common.MethodChannel

internal suspend fun sendAuthByClientKey(
    handler: FlutterHandler,
    logo: Int,
    appName: String?,
    appKey: String?,
    result: MethodChannel.Result
) {
    // A null app name or key is passed as an empty string.
    val entity =
        AlibaichuanUtils.authByClientKey(
            handler.activity,
            logo,
            appName ?: "",
            appKey ?: ""
        )
    result.success(entity.data)
}
