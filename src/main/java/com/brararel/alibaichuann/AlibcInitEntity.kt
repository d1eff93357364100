/*
 * Holds the outcome of an initialisation: a success flag, code and message.
 */
package com.brararel.alibaichuann

data class AlibcInitEntity(
    //state
    var isSuccess: Boolean = false,
    //code
    var code: Int?,
    var message: String?
)
