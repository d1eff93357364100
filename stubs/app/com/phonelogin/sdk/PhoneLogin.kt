/*
 * Stand-in for the carriers' one-tap phone sign-in SDK, which no registry serves: a plain dialog
 * offering this phone's number (simPhone, which a test may set); signing in gives it, cancelling gives none.
 */
package com.phonelogin.sdk

import android.app.AlertDialog
import android.content.Context

object PhoneLogin {
    @JvmStatic var simPhone = "13800138000"

    fun show(context: Context, callback: (String?) -> Unit) {
        val phone = simPhone
        AlertDialog.Builder(context)
            .setTitle("本机号码")
            .setMessage(phone.take(3) + "****" + phone.drop(7))
            .setCancelable(false)
            .setPositiveButton("本机号码一键登录") { _, _ -> callback(phone) }
            .setNegativeButton("取消") { _, _ -> callback(null) }
            .show()
    }
}
