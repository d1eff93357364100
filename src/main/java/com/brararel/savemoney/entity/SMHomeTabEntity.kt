package com.brararel.savemoney.entity

import com.google.gson.annotations.SerializedName

/**
 * A goods category of the home page; id is what /home/goods takes as tabId.
 */
data class SMHomeTabEntity(@SerializedName("id") var id: String?,
                           @SerializedName("title") var title: String?)
