/*
 * Suspending wrappers that let the home handler's withdrawal flow wait on callback-based ads and a
 * dialog. Each suspendCoroutine is resumed from an ad callback or from the dialog's result.
 */
package com.draroria.savemoney.smhome

import com.draroria.earnmore.dialog.NormalContentDialog
import com.draroria.earnmore.flutter.AdInfoCallback
import com.draroria.earnmore.tdad.TDADUtils
import com.draroria.earnmore.utils.MyUser
import com.brararel.savemoney.utils.smPrice
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** The reward video shown before a cash withdrawal; returns when it closes. */
suspend fun SMHomeHandler.withdrawCashAd(): TDADUtils.AdInfoM =
    suspendCoroutine { TDADUtils.openRewardVideoAd(AdInfoCallback(it)) }

/** The interstitial shown before a charge withdrawal; returns when it closes. */
suspend fun SMHomeHandler.withdrawChargeCashAd(): TDADUtils.AdInfoM =
    suspendCoroutine { TDADUtils.openHalfIntersAd(MyUser.adConfig?.scene?.withdraw, AdInfoCallback(it)) }

/** Tells of a withdrawal made; true when the user goes on to the earn page's ad. */
suspend fun SMHomeHandler.isWithdrawNow(amount: Double?, successType: Int): Boolean = suspendCoroutine { cont ->
    val what = if (successType == 1) "话费" else "现金"
    // A successType of 1 picks the charge wording and any other value the cash wording; smPrice
    // formats amount, which may be null.
    NormalContentDialog(context, "提现成功", "${smPrice(amount)}元${what}已提交，去看看更多福利？").apply {
        setResultCallback {
            dismiss()
            // The dialog is dismissed before resuming, so the caller continues with it closed and
            // receives the user's choice.
            cont.resume(it)
        }
    }.show()
}
