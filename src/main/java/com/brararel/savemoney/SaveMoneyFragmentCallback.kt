/*
 * Lists what the home page asks of its host: opening pages on taps, login and signing, opening a
 * cashback order, the app-name check that decides whether the sign entry is shown, and the upgrade
 * check. The suspend members are called from the fragment's coroutines.
 */
package com.brararel.savemoney

import com.brararel.savemoney.entity.SMHomeIconEntity

/**
 * What the home page hands to its host. Every call is skipped while no callback has been set.
 */
interface SaveMoneyFragmentCallback {

    fun onSMHomeGoodsClick(id: String, maxBack: String)

    fun onSMHomeIconClick(icon: SMHomeIconEntity.Icon?)

    fun onSMHomeSearchClick()

    fun onSMHomeSearchToResult(search: String)

    suspend fun onSMHomeSign()

    fun onSMHomeCashbackToOrder(id: String, money: String)

    /**
     * Returns true once the user is logged in and bound.
     */
    suspend fun onSMHomeWechatLogin(): Boolean

    fun onSMHomeGotoLivePage()

    fun onSMHomeGotoMinePage()

    fun getAppNameEnAndDoSomeThing2(isSpecifiedNameEn: ((Boolean) -> Unit)?)

    suspend fun upgradeApp()
}
