package com.brararel.savemoney.dialog

import android.content.Context
import com.brararel.savemoney.R
import com.brararel.savemoney.entity.SMCashBackEntity

/** Offers the cashback of an order: true claims it. */
class SMCashbackDialog(context: Context, entity: SMCashBackEntity) : SMChoiceDialog(
    context, context.getString(R.string.sm_cashback_text, entity.money ?: "0"), R.string.sm_cashback_ok, R.string.sm_cashback_cancel
)
