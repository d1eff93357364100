package com.brararel.savemoney.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brararel.savemoney.R

/**
 * Offers to double a cashback by watching a video. The callback hears true from the video button
 * and false from the other; the dialog cannot be cancelled otherwise, so the callback always comes.
 */
class SMCashbackDoubleDialog(context: Context) : Dialog(context) {
    private var callback: ((Boolean) -> Unit)? = null

    fun setCallback(callback: (Boolean) -> Unit) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sm_cashback)
        setCancelable(false)
        findViewById<TextView>(R.id.tvDialogText).setText(R.string.sm_cashback_double_text)
        findViewById<TextView>(R.id.btnDialogOk).setText(R.string.sm_cashback_double_ok)
        findViewById<TextView>(R.id.btnDialogCancel).setText(R.string.sm_cashback_double_cancel)
        findViewById<View>(R.id.btnDialogOk).setOnClickListener { dismiss(); callback?.invoke(true) }
        findViewById<View>(R.id.btnDialogCancel).setOnClickListener { dismiss(); callback?.invoke(false) }
    }
}
