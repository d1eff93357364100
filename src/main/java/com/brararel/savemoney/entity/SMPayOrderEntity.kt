/*
 * Gson-mapped pair of an order id and its pay certificate string.
 */
package com.brararel.savemoney.entity

import com.google.gson.annotations.SerializedName

data class SMPayOrderEntity(@SerializedName("orderId") var orderId:String?,
                       @SerializedName("payCert") var payCert:String?){
}
