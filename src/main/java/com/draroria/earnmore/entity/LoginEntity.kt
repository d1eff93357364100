package com.draroria.earnmore.entity

/** The device check's answer: the device's validity and the stored profile. */
data class LoginEntity(
    val isValidDevice: Boolean?,
    val isNewDevice: Boolean?,
    val token: String?,
    val phone: String?,
    val nickName: String?,
    val userId: Long?,
    val headImage: String?,
    val isReciveNewRed: Boolean?,
    val isBind: Boolean?,
    val channelCode: String?,
    val isBindPhone: Boolean?,
    val isBindTb: Boolean?,
    val regTime: String?,
    val province: String?,
    val city: String?,
    val sp: String?
)
