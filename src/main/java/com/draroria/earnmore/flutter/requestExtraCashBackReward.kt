/*
 * Posts an extra cash-back reward request tied to an ad impression and an order, and returns the
 * server's BaseEntity or a locally built failure entity. No network, a non-200 status and any
 * exception each yield code -1 with success false instead of throwing. The request uses a blocking
 * execute and does not switch dispatcher, so callers must already be off the main thread.
 */
package com.draroria.earnmore.flutter

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.draroria.earnmore.tdad.TDADUtils
import com.brararel.kwnet.ApiNet
import com.brararel.kwnet.BaseEntity

internal suspend fun requestExtraCashBackReward(info: TDADUtils.AdInfoM, money: String, id: String): BaseEntity<Any> {
    // The ad id and eCPM come from the nested info and are sent as null when info.info is null.
    val params = mapOf(
        "adId" to info.info?.showId,
        "adrecourcePrice" to info.info?.ecpm,
        "cashback" to money,
        "orderId" to id
    )
    return if (!NetworkUtils.isConnected()) {
        BaseEntity<Any>(-1, null, "当前网络不可用", false)
    } else {
        val request = ApiNet.instance.createRequest("/reward/to/extraCashBackReward", params, "post")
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
                // Only the error response is closed explicitly; on the 200 path, string() consumes
                // the body.
                response.close()
                BaseEntity<Any>(-1, null, response.message() ?: "网络请求错误", false)
            } else {
                val res = response.body()?.string() ?: ""
                LogUtils.e(call.request().url(), call.request().headers(), res)
                GsonUtils.fromJson(
                    res,
                    GsonUtils.getType(BaseEntity::class.java, Any::class.java)
                )
            }
        } catch (e: Exception) {
            BaseEntity<Any>(-1, null, "网络请求错误", false)
        }
    }
}
