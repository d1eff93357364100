/*
 * Starts login from the handler's activity and replies to the Flutter channel with the returned
 * success flag.
 */
package com.draroria.earnmore.flutter

import com.draroria.savemoney.LoginUtils

import io.flutter.plugin.common.MethodChannel

internal suspend fun startLoginAndReply(
    handler: FlutterHandler,
    result: MethodChannel.Result,
) {
    val isSuccess =
        LoginUtils.start(
            handler.activity
        )
    result.success(isSuccess)
}
