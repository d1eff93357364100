/*
 * Runs a reward claim for Dart: a confirmation dialog, then a rewarded video ad, then a request
 * for extra cashback. Each step suspends on its own dispatcher, and any refusal or failure ends
 * run with false.
 */
package com.draroria.earnmore.flutter

import com.draroria.earnmore.tdad.TDADUtils
import com.draroria.earnmore.utils.showToast
import com.brararel.savemoney.dialog.SMCashbackDoubleDialog
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ClaimRewardCall(
	private val result: MethodChannel.Result,
	private val handler: FlutterHandler,
	private val money: String,
	private val id: String,
) {

	suspend fun run() {
		val showAD = withContext(Dispatchers.Main) {
			suspendCoroutine<Boolean> {
				SMCashbackDoubleDialog(handler.activity).run {
					setCallback { param ->
						it.resume(param)
					}
					show()
				}
			}
		}

		if (!showAD) {
			result.success(false)
			return
		}

		// Suspends until the continuation passed to AdInfoCallback is resumed with the ad result.
		val payload = withContext(Dispatchers.Default) {
			suspendCoroutine<TDADUtils.AdInfoM> { continuation ->
				TDADUtils.openRewardVideoAd(AdInfoCallback(continuation))
			}
		}

		if (payload.info == null) {
			showToast("未观看完整广告，无法获取奖励，请稍后重试")
			result.success(false)
			return
		}

		val ret = withContext(Dispatchers.IO) {
			requestExtraCashBackReward(payload, money, id)
		}

		ret.code.let {
			// Only code 0 succeeds; a null or any other code shows the returned msg and replies
			// false.
			if (it != null && it == 0) {
				showToast("领取成功")
				result.success(true)
			} else {
				showToast(ret.msg)
				result.success(false)
			}
		}
	}
}
