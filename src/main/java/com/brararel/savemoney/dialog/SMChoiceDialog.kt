/*
 * A two-button choice dialog. Subclasses give the text and the two string resource ids, and the
 * caller sets the callback before showing it. Because it cannot be cancelled, only the buttons
 * close it.
 */
package com.brararel.savemoney.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brararel.savemoney.R

/**
 * A text and two buttons. The callback hears true from the ok button and false from the other; the
 * dialog cannot be cancelled otherwise, so the callback always comes.
 */
open class SMChoiceDialog(context: Context, private val text: CharSequence, private val ok: Int, private val cancel: Int) :
    Dialog(context) {
    /**
     * While null, the buttons only dismiss the dialog.
     */
    private var callback: ((Boolean) -> Unit)? = null

    fun setCallback(callback: (Boolean) -> Unit) {
        this.callback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sm_cashback)
        setCancelable(false)
        findViewById<TextView>(R.id.tvDialogText).text = text
        // ok and cancel are string resource ids, so setText looks them up.
        findViewById<TextView>(R.id.btnDialogOk).setText(ok)
        findViewById<TextView>(R.id.btnDialogCancel).setText(cancel)
        // The dialog is dismissed before the callback runs, so the callback can open the next
        // dialog with this one already gone.
        findViewById<View>(R.id.btnDialogOk).setOnClickListener { dismiss(); callback?.invoke(true) }
        findViewById<View>(R.id.btnDialogCancel).setOnClickListener { dismiss(); callback?.invoke(false) }
    }
}
