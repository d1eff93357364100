/*
 * Wraps an AlertDialog with the caller's title and text that neither back nor an outside tap can
 * close. It reports which of its two buttons was pressed.
 */
package com.draroria.earnmore.dialog

import android.app.AlertDialog
import android.content.Context
import com.draroria.earnmore.R

/**
 * A title, a text and two buttons: 重试 tells the callback true, 关闭 false. The dialog stays until
 * dismissed.
 */
class NormalContentDialog(context: Context, title: String, content: String) {
    private var resultCallback: ((Boolean) -> Unit)? = null
    private val dialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(content)
        .setCancelable(false)
        .setPositiveButton(R.string.sdk_retry) { _, _ -> resultCallback?.invoke(true) }
        .setNegativeButton(R.string.sdk_close) { _, _ -> resultCallback?.invoke(false) }
        .create()

    fun setResultCallback(cb: (Boolean) -> Unit) {
        resultCallback = cb
    }

    fun show() = dialog.show()

    /**
     * Lets a callback close the dialog itself before acting on the answer, as againCheck does.
     */
    fun dismiss() = dialog.dismiss()
}
