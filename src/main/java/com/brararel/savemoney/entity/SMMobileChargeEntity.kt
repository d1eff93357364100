package com.brararel.savemoney.entity

import com.google.gson.annotations.SerializedName

/**
 * The charge page: its banner and the charge offers.
 */
data class SMMobileChargeEntity(@SerializedName("bannerImage") var bannerImage: String?,
                                @SerializedName("bannerUrl") var bannerUrl: String?,
                                @SerializedName("offers") var offers: List<Offer>?) {

    /**
     * faceValue is the credit the phone gets, price what is paid for it.
     */
    data class Offer(@SerializedName("id") var id: String?,
                     @SerializedName("rechargeType") var rechargeType: Int?,
                     @SerializedName("faceValue") var faceValue: Double?,
                     @SerializedName("price") var price: Double?)
}
