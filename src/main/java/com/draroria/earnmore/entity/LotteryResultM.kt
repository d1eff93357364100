package com.draroria.earnmore.entity

/** What the back press's lottery alert decided: the ad scene to show (null for none) and the choice. */
data class LotteryResultM(var scene: String?, var type: Int)
