/*
 * Holds an open call's outcome: success flag, untyped data, code and message.
 */
package com.brararel.alibaichuann

data class AlibcOpenEntity(
    //state
    var isSuccess: Boolean = false,
    //后面可能拿到的数据,不满意可以转换类型
    var data: Any?,
    //code
    var code: Int?,
    var message: String?
)
