/*
 * Shows a cashback dialog built from the call's id and money arguments and sends the user's
 * Boolean choice back to Dart. run switches to the main thread and suspends until the dialog
 * callback delivers the choice, then replies on the channel result.
 */
package com.draroria.earnmore.flutter

import com.brararel.savemoney.dialog.SMCashbackDialog
import com.brararel.savemoney.entity.SMCashBackEntity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CashbackCall(
	private val call: MethodCall,
	private val result: MethodChannel.Result,
	private val handler: FlutterHandler,
) {

	suspend fun run() {
		val id = call.argument<String>("id")
		val money = call.argument<String>("money")

		val claim = withContext(Dispatchers.Main) {
			// run stays suspended, and Dart gets no reply, until the dialog's callback resumes it.
			suspendCoroutine<Boolean> { continuation ->
				SMCashbackDialog(handler.activity, SMCashBackEntity(id, money)).run {
					setCallback { continuation.resume(it) }
					show()
				}
			}
		}
		result.success(claim)
	}
}
