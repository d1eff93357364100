package com.brararel.savemoney.dialog

import android.content.Context
import com.brararel.savemoney.R

/** Offers to double a cashback by watching a video: true watches it. */
class SMCashbackDoubleDialog(context: Context) : SMChoiceDialog(
    context, context.getString(R.string.sm_cashback_double_text), R.string.sm_cashback_double_ok, R.string.sm_cashback_double_cancel
)
