package com.brararel.savemoney.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brararel.savemoney.R
import com.brararel.savemoney.entity.SMCashBackEntity

/**
 * Offers the cashback of an order. The callback hears true from the claim button and false from
 * the other; the dialog cannot be cancelled otherwise, so the callback always comes.
 */
class SMCashbackDialog(context: Context, private val entity: SMCashBackEntity) : Dialog(context) {
    private var callback: ((Boolean) -> Unit)? = null

    fun setCallback(callback: (Boolean) -> Unit) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sm_cashback)
        setCancelable(false)
        findViewById<TextView>(R.id.tvDialogText).text = context.getString(R.string.sm_cashback_text, entity.money ?: "0")
        findViewById<TextView>(R.id.btnDialogOk).setText(R.string.sm_cashback_ok)
        findViewById<TextView>(R.id.btnDialogCancel).setText(R.string.sm_cashback_cancel)
        findViewById<View>(R.id.btnDialogOk).setOnClickListener { dismiss(); callback?.invoke(true) }
        findViewById<View>(R.id.btnDialogCancel).setOnClickListener { dismiss(); callback?.invoke(false) }
    }
}
