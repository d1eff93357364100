package com.draroria.earnmore.entity

/** Today's lottery state: the progress bar and the draws. */
data class LotteryInfoEntity(
    val progressBar: Int?,
    val progressMax: Int?,
    val lotteryNum: Int?,
    val todayRewardNum: Int?
)
