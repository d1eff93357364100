/*
 * Wraps an AlertDialog that neither back nor an outside tap can close. Each of its two buttons
 * closes it and reports which one was pressed.
 */
package com.draroria.earnmore.dialog

import android.app.AlertDialog
import android.content.Context
import com.draroria.earnmore.R

/**
 * Tells of the phone credit coupons; from names the page that asked. The callback is told true
 * when the user takes them, false when the dialog is closed.
 */
class CouponsDialog(context: Context, val from: String = "") {
    /**
     * Set this before show; while it is still null, either button only closes the dialog.
     */
    var callback: ((Boolean) -> Unit)? = null
    private val dialog = AlertDialog.Builder(context)
        .setTitle(R.string.sdk_coupons_title)
        .setMessage(R.string.sdk_coupons_content)
        .setCancelable(false)
        .setPositiveButton(R.string.sdk_coupons_take) { _, _ -> callback?.invoke(true) }
        .setNegativeButton(R.string.sdk_close) { _, _ -> callback?.invoke(false) }
        .create()

    fun show() = dialog.show()
}
