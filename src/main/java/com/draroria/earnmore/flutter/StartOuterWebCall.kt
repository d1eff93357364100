package com.draroria.earnmore.flutter

import com.draroria.earnmore.utils.startOutWeb
import com.draroria.savemoney.LoginUtils
import com.brararel.kwnet.Api
import com.brararel.savemoney.utils.smShowToast
import io.flutter.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class StartOuterWebCall(
	private val call: MethodCall,
	private val handler: FlutterHandler,
	private val result: MethodChannel.Result,
) {
	suspend fun run() {
		val url = call.argument<String>("url")
		Log.e("dbgtag","startOuterWeb---resultUrl:$url")
		// A missing or empty url leads to login when no phone is bound; a non-empty url opens
		// externally. Dart is told false only when the login screen could not be started.
		if (url.isNullOrEmpty()) {
			if (Api.SP.isPhoneBind) {//当前已登录，不做处理
			} else {
				val jumpSuccess = LoginUtils.start(handler.activity)
				if (!jumpSuccess) {
					smShowToast("请登录后再尝试")
					result.success(false)
					return
				} else {
					result.success(true)
					return
				}
			}
		} else {
			startOutWeb(handler.activity, url)
		}
		result.success(true)
	}
}
