/*
 * Lists the login, withdraw and navigation actions that the mine screen hands to its host. The
 * optional callbacks default to null and let the host report completion or a Boolean outcome.
 */
package com.brararel.savemoney.mine

import com.brararel.savemoney.entity.SMWithdrawInfoEntity

interface SMMineFragmentCallback {

    fun WXLogin(complete: ((Boolean) -> Unit)? = null)

    fun getAppNameEnAndDoSomeThing(isSpecifiedNameEn: ((Boolean) -> Unit)? = null)

    fun gotoWithdraw(selectedItem: SMWithdrawInfoEntity.Item, isChargeWithdraw: Boolean, complete: (() -> Unit)? = null)

    fun phoneLogin(complete: ((Boolean) -> Unit)? = null)

    fun gotoCharge()
    fun setting()

    fun gotoMyOrder()
    fun gotoCustomerService()
    fun withdrawRule()
    fun withdrawRecord()

    fun gotoFeedback()

    fun gotoFlutterWithdraw()
}
