/*
 * Host contract for the mobile charge screen: login, coupon and record navigation, banner links,
 * and payment start and failure.
 */
package com.brararel.savemoney.mobileCharge

interface SMMobileChargeCallback {

    suspend fun loginAction(): Boolean
    fun startCouponSelect(type: Int?, price: Double?)
    fun startCouponBuy()
    fun startCouponPage()
    fun startChargeRecord()
    fun startChargeBannerUrl(url: String)

    suspend fun payStart(orderId: String, cert: String): Boolean
    suspend fun payFailAction()
}
