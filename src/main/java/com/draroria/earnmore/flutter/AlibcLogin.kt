/*
 * Logs in through AlibaichuanUtils and shows the entity's message as a toast on failure. Only the
 * success flag goes back to Flutter, so a failed login reaches Dart as false, not as an error.
 */
package com.draroria.earnmore.flutter

import com.blankj.utilcode.util.LogUtils
import com.draroria.earnmore.utils.showToast
import com.brararel.alibaichuann.AlibaichuanUtils

import io.flutter.plugin.common.MethodChannel

internal suspend fun alibcLogin(result: MethodChannel.Result) {
    val entity = AlibaichuanUtils.login()
    LogUtils.dTag("devtag", "alibcLogin:$entity")
    if (!entity.isSuccess) {
        showToast(entity.message)
    }
    result.success(entity.isSuccess)
}
