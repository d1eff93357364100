/*
 * Stand-in for the WeChat open SDK's sign-in, which no registry serves here: a plain dialog asking
 * to allow the sign-in; allowing gives an auth code, refusing gives none.
 */
package com.tencent.mm.opensdk

import android.app.AlertDialog
import android.content.Context

object WXAuth {
    private var codes = 0

    fun sendAuth(context: Context, callback: (String?) -> Unit) {
        AlertDialog.Builder(context)
            .setTitle("微信授权")
            .setMessage("申请获得你的昵称、头像")
            .setCancelable(false)
            .setPositiveButton("允许") { _, _ -> callback("wx_${System.currentTimeMillis()}_${++codes}") }
            .setNegativeButton("拒绝") { _, _ -> callback(null) }
            .show()
    }
}
