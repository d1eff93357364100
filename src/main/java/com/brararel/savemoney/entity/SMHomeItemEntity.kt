package com.brararel.savemoney.entity

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.SerializedName

/**
 * One section of the home list: 1 search bar, 2 icon banner, 3 sign row, 4 goods tabs, then the
 * chosen tab's goods, 6 for its first one and 7 for the rest. Only goods items carry goods.
 */
class SMHomeItemEntity(override val itemType: Int, val goods: Goods? = null) : MultiItemEntity {

    /**
     * maxBack is the most cashback the goods can give, as the server writes it.
     */
    data class Goods(@SerializedName("id") var id: String?,
                     @SerializedName("title") var title: String?,
                     @SerializedName("imageUrl") var imageUrl: String?,
                     @SerializedName("price") var price: Double?,
                     @SerializedName("maxBack") var maxBack: String?,
                     @SerializedName("sales") var sales: Int?)
}
