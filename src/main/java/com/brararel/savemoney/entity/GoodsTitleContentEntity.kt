package com.brararel.savemoney.entity

/**
 * One content section: a classification with its goods.
 */
data class GoodsTitleContentEntity(
    var goodsTitleEntity: SDHGoodsTitleEntity?,
    var itemList: List<GridGoodItemEntity>?
)
