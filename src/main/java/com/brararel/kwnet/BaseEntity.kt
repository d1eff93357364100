package com.brararel.kwnet

/**
 * The shape of every backend answer: code 0 with success true is a good answer, data its payload.
 */
data class BaseEntity<T>(
    var code: Int?,
    var data: T?,
    var msg: String?,
    var success: Boolean?
)
