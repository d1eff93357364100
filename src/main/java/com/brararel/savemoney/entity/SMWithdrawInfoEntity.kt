package com.brararel.savemoney.entity

/**
 * The withdraw figures of the mine page (change, red packets, diamonds) and the withdraw choices.
 */
data class SMWithdrawInfoEntity(
    var change: Double?,
    var rpExchangeNum: Double?,
    var diamondNum: Double?,
    var redWithdrawList: List<Item>?,
    var diamondWithdrawList: List<Item>?
) {
    /**
     * A withdraw choice; a non-null disableReason says why it cannot be taken.
     */
    data class Item(var disableReason: String?)
}
