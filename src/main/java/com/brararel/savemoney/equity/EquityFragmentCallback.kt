/*
 * Lists the navigation actions the equity screen hands to its host. EquityFragment calls
 * gotoSearch from its debounced search tap and leaves searchText at its null default.
 */
package com.brararel.savemoney.equity

import android.content.Context

interface EquityFragmentCallback {
    suspend fun gotoPhoneBind():Boolean
    fun gotoSDHDirectCharge(
        context: Context,
        goodsClassifyConfigId: Int,
        goodsClassifyName: String,
        goodsClassifyImage: String
    )
    fun gotoSDHCouponGatherDetailPage(
        context: Context,
        exchangeClassifyId: Int,
        productId: Int
    )

    fun gotoSearch(searchText : String? = null)

    fun gotoWeb(webMap: Map<String, String>, isInner: Boolean)
}
