/*
 * Unbinds the user's phone on the server as the logout step, then sets the Flutter reply, the
 * dialog and local state from the result. The blocking request runs on Dispatchers.Default, and
 * everything after withContext resumes on the caller's context. Each outcome replies once and
 * dismisses the dialog.
 */
package com.draroria.earnmore.flutter

import android.content.DialogInterface

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ToastUtils
import com.draroria.earnmore.entity.EventEntity
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.brararel.kwnet.BaseEntity

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

internal suspend fun unbindPhoneAndLogout(
    handler: FlutterHandler,
    result: MethodChannel.Result,
    dialog: DialogInterface,
) {
    // No network, a non-200 status and any exception never throw; each becomes a code -1 entity
    // with a fixed message.
    val resp = withContext(Dispatchers.Default) {
        if (!NetworkUtils.isConnected()) {
            BaseEntity<Any>(-1, null, "当前网络不可用", false)
        } else {
            val request = ApiNet.instance.createRequest("/user/user/unbindPhone", null, "post")
            val call = ApiNet.instance.mClient.newCall(request)
            try {
                val response = call.execute()
                if (response.code() != 200) {
                    LogUtils.e(
                        call.request().url(),
                        call.request().headers(),
                        response.code(),
                        response.message()
                    )
                    response.close()
                    BaseEntity<Any>(-1, null, response.message() ?: "网络请求错误", false)
                } else {
                    val res = response.body()?.string() ?: ""
                    LogUtils.e(call.request().url(), call.request().headers(), res)
                    GsonUtils.fromJson<BaseEntity<Any>>(
                        res,
                        GsonUtils.getType(BaseEntity::class.java, Any::class.java)
                    )
                }
            } catch (e: Exception) {
                BaseEntity<Any>(-1, null, "网络请求错误", false)
            }
        }
    }
    // Any non-zero code, including the local -1 failures, shows a toast and replies false.
    if (resp.code != 0) {
        ToastUtils.showShort("退出登录失败，请稍后再试")
        result.success(false)
        dialog.dismiss()
        return
    }
    // Data must arrive as a JSON boolean; null or any other type counts as failure.
    val success = resp.data as? Boolean ?: false
    if (success) {
        // On success the bind flag is cleared and the reply is sent before the handler finishes;
        // then LOGOUT is broadcast.
        Api.SP.phoneBind = false
        result.success(true)
        handler.finish()
        EventBus.getDefault().post(EventEntity("LOGOUT"))
        dialog.dismiss()
    } else {
        result.success(false)
        dialog.dismiss()
    }
}
