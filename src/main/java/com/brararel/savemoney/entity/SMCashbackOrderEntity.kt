package com.brararel.savemoney.entity

import com.google.gson.annotations.SerializedName

/**
 * An order waiting for its cashback to be looked at; money is the amount as the server writes it.
 */
data class SMCashbackOrderEntity(@SerializedName("id") var id: String?,
                                 @SerializedName("money") var money: String?)
