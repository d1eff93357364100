package com.brararel.savemoney.entity

/**
 * One goods classification: its id and the name shown as its title.
 */
data class SDHGoodsTitleEntity(
    var exchangeClassifyId: Int?,
    var exchangeClassifyName: String?
)
