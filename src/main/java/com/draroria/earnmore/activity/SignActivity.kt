/*
 * Shows the seven sign days as plain text rows. Once the list has loaded, it signs the first day
 * in state 0 and reloads the rows when signAction reports success.
 */
package com.draroria.earnmore.activity

import android.widget.LinearLayout
import android.widget.TextView
import com.draroria.earnmore.R
import com.draroria.earnmore.base.BaseActivity
import com.draroria.earnmore.entity.Sign7ListEntity
import com.draroria.earnmore.utils.MyUser
import com.draroria.earnmore.utils.signAction
import com.brararel.kwnet.Api
import com.brararel.kwnet.BaseEntity
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch

/** The sign page: the seven days from /sign/info; the first open day is signed on opening. */
class SignActivity : BaseActivity() {
    private lateinit var llDays: LinearLayout

    override fun getLayoutId() = R.layout.activity_sign

    override fun onCreate() {
        llDays = findViewById(R.id.ll_sign_days)
        launch {
            val days = loadDays() ?: return@launch
            days.firstOrNull { it.toReceiveState == 0 }?.let {
                if (signAction(it, MyUser.adConfig?.scene?.sign, this@SignActivity, null, false, true)) loadDays()
            }
        }
    }

    private suspend fun loadDays(): List<Sign7ListEntity.Item>? {
        val type = object : TypeToken<BaseEntity<Sign7ListEntity>>() {}.type
        // A failed request or a missing list returns null and leaves the rows as they were.
        val days = Api.suspendGet<Sign7ListEntity>("/sign/info", type = type).data?.signList ?: return null
        // The rows are cleared first, so a reload replaces them instead of adding seven more.
        llDays.removeAllViews()
        days.forEach {
            llDays.addView(TextView(this).apply {
                // For example, day 3 worth 50 coins in state 1 reads 第3天  +50  已签到; any state
                // other than 0 or 1 reads 未到.
                text = "第${it.day}天  +${it.coin}  ${when (it.toReceiveState) { 0 -> "待签到"; 1 -> "已签到"; else -> "未到" }}"
                setPadding(24, 24, 24, 24)
            })
        }
        return days
    }
}
