package com.brararel.savemoney.entity

/**
 * A cashback order to claim: its id and its money.
 */
data class SMCashBackEntity(val id: String?, val money: String?)
