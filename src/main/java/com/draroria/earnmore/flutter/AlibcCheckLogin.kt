/*
 * Answers a Flutter method call with the result of AlibaichuanUtils.checkLogin, then logs that
 * value under the devtag tag.
 */
package com.draroria.earnmore.flutter

import com.blankj.utilcode.util.LogUtils
import com.brararel.alibaichuann.AlibaichuanUtils

import io.flutter.plugin.common.MethodChannel

internal suspend fun alibcCheckLogin(result: MethodChannel.Result) {
    val checkLogin = AlibaichuanUtils.checkLogin()
    result.success(checkLogin)
    LogUtils.dTag("devtag", "alibcCheckLogin:$checkLogin")
}
