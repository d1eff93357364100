package com.brararel.alibaichuann

/**
 * Only isSuccess has a default; the other four fields must always be passed.
 */
data class AlibcLoginEntity(
    //state
    var isSuccess: Boolean = false,
    //userId
    var userId: String?,
    //userNick
    var userNick: String?,
    //code
    var code: Int?,
    //state message
    var message: String?
)
