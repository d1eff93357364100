/*
 * Declares what the mine page offers its host, next to the request for its withdraw data.
 * fetchWithdrawInfo parses /user/withdraw/info into SMWithdrawInfoEntity, whose red and diamond
 * lists hold the same Item type that getRedList and getDiamondList return.
 */
package com.brararel.savemoney.mine

import android.content.Context
import com.brararel.kwnet.Api
import com.brararel.kwnet.BaseEntity
import com.brararel.savemoney.entity.SMWithdrawInfoEntity
import com.google.gson.reflect.TypeToken

/**
 * What the mine page offers its host: its data refreshes and the withdraw choices it loaded.
 */
interface IMine {
    fun initData()
    fun refreshUserInfo()
    fun refreshItemInfo()
    fun getRedList(): List<SMWithdrawInfoEntity.Item>
    fun getDiamondList(): List<SMWithdrawInfoEntity.Item>
    fun getMyContext(): Context
}

/**
 * The calling device's withdraw figures and choices. A failed request comes back with code -1.
 */
suspend fun fetchWithdrawInfo(): BaseEntity<SMWithdrawInfoEntity> =
    Api.suspendGet("/user/withdraw/info", type = object : TypeToken<BaseEntity<SMWithdrawInfoEntity>>() {}.type)
