/*
 * Serves calls from Flutter pages on the native side: HTTP through the shared client, ad shows
 * whose results go back as maps, lottery data, the stay-or-leave alerts and back presses. The
 * callback APIs, the ad close and the dialog buttons, are turned into suspend calls with
 * suspendCoroutine. So each caller waits until the ad closes or a button is pressed.
 */
package com.draroria.earnmore.flutter

import android.app.AlertDialog
import com.blankj.utilcode.util.GsonUtils
import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.entity.LotteryInfoEntity
import com.draroria.earnmore.tdad.TDADUtils
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.brararel.kwnet.BaseEntity
import com.google.gson.reflect.TypeToken
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/** Dart's HTTP call: the answer's body on success, an error with the status or failure otherwise. */
internal suspend fun sendRequest(result: MethodChannel.Result, url: String?, data: Map<String, Any>?, method: String?) {
    // execute blocks, so the call runs on the IO dispatcher and the result comes back in the
    // caller's context.
    val answer = withContext(Dispatchers.IO) {
        try {
            // use closes the response whether or not the body was read. A null url becomes an
            // empty string and a null method becomes get.
            ApiNet.instance.mClient.newCall(ApiNet.instance.createRequest(url ?: "", data, method ?: "get")).execute().use {
                // Only status 200 succeeds; any other status becomes an error whose message is the
                // code followed by the reason.
                if (it.code() == 200) Result.success(it.body()?.string() ?: "")
                else Result.failure(Exception("${it.code()} ${it.message()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    // Errors always reach Dart with code -1; a failure with no message falls back to 网络请求错误.
    answer.fold({ result.success(it) }, { result.error("-1", it.message ?: "网络请求错误", null) })
}

/** The withdrawal lives on the 我的 tab. */
internal fun gotoWithdrawPage() {
    EventBus.getDefault().post(EventEntity(EventEntity.FRAGMENT_BY_TITLE, "提现"))
}

/**
 * For example, showId a1 with ecpm 12.5 becomes showId a1 and ecpm 12.5 as text; with no info the
 * map is empty.
 */
private fun TDADUtils.AdInfoM.toReply(): Map<String, String> =
    info?.let { mapOf("showId" to it.showId, "ecpm" to it.ecpm.toString()) } ?: emptyMap()

/** Shows the ad of scene and replies its show id and ecpm (empty when it did not complete). */
internal suspend fun loadSceneAd(scene: String?, complete: (Map<String, String>) -> Unit) {
    complete(suspendCoroutine<TDADUtils.AdInfoM> { TDADUtils.openHalfIntersAd(scene, AdInfoCallback(it)) }.toReply())
}

/** Shows the reward video and replies its show id and ecpm (empty when it was not watched through). */
internal suspend fun loadAd(complete: (Map<String, String>) -> Unit) {
    complete(newLotteryAdInfo().toReply())
}

internal suspend fun newLotteryAdInfo(): TDADUtils.AdInfoM =
    suspendCoroutine { TDADUtils.openRewardVideoAd(AdInfoCallback(it)) }

internal suspend fun lotteryInfo(): BaseEntity<LotteryInfoEntity> =
    Api.suspendGet("/lottery/info", type = object : TypeToken<BaseEntity<LotteryInfoEntity>>() {}.type)

/** Asks whether to stay for the draws still open; 1 stays, 0 leaves. */
internal suspend fun lotteryResult(progress: Int, max: Int, times: Int, total: Int, handler: FlutterHandler): Int =
    askStay(handler, "抽奖进度 $progress/$max，今日已抽 $times/$total 次，再看一个视频继续抽奖？")

internal suspend fun lotteryResultDefault(handler: FlutterHandler): Int =
    askStay(handler, "今日还有抽奖机会，确定要离开吗？")

/**
 * The dialog cannot be cancelled, so only a button resumes the coroutine, and only once, since the
 * tap closes the dialog.
 */
private suspend fun askStay(handler: FlutterHandler, message: String): Int = suspendCoroutine { cont ->
    AlertDialog.Builder(handler.activity)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton("继续") { _, _ -> cont.resume(1) }
        .setNegativeButton("离开") { _, _ -> cont.resume(0) }
        .show()
}

/**
 * Back on a Flutter page: the lottery alert decides. Staying shows its ad scene; leaving, or no
 * alert to show, closes the page.
 */
internal suspend fun FlutterHandler.handleBackPress() {
    val m = lotteryCodeOnFlutterAlert(0)
    if (m.type == 1) {
        // Staying shows the ad and waits for it to close, and the page stays open afterwards.
        suspendCoroutine<TDADUtils.AdInfoM> { TDADUtils.openHalfIntersAd(m.scene, AdInfoCallback(it)) }
    } else {
        finish()
    }
}
