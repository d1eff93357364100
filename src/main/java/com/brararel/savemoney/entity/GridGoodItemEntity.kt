package com.brararel.savemoney.entity

/**
 * One goods of a classification. goodsClassifyType says where a tap leads: 1 direct charge,
 * 2 the coupon detail page, 3 an outer web page, 4 an inner one (h5JumpLink).
 */
data class GridGoodItemEntity(
    var goodsClassifyType: Int?,
    var goodsClassifyConfigId: Int?,
    var goodsClassifyName: String?,
    var goodsClassifyImage: String?,
    var h5JumpLink: String?,
    var referer: String?
)
