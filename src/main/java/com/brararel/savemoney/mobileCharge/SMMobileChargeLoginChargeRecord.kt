/*
 * Logs in through the host callback, then opens charge records and refreshes the fragment.
 */
package com.brararel.savemoney.mobileCharge

/**
 * A null callback or a false login result skips both the navigation and the refresh.
 */
internal suspend fun SMMobileChargeFragment.loginThenStartChargeRecord() {
    val isSuccessLogin = callback?.loginAction()
    if(isSuccessLogin == true) {
        callback?.startChargeRecord()
        refreshMobile()
        refreshData()
    }
}
