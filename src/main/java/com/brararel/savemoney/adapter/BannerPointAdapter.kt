/*
 * Draws the banner indicator: the items only set how many dots there are, and
 * setCurrentShowPosition chooses the single opaque dot and redraws all of them.
 */
package com.brararel.savemoney.adapter

import com.brararel.savemoney.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * One dot per banner; the dot of the banner shown is full, the others faint.
 */
class BannerPointAdapter(data: MutableList<Any>) : BaseQuickAdapter<Any, BaseViewHolder>(R.layout.item_equity_banner_point, data) {
    private var currentShowPosition = 0

    fun setCurrentShowPosition(position: Int) {
        currentShowPosition = position
        // Every dot is redrawn so that the previous one fades back.
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: Any) {
        // For example, with four dots and position 2 set, the alphas are 0.4, 0.4, 1 and 0.4.
        holder.itemView.alpha = if (holder.layoutPosition == currentShowPosition) 1f else 0.4f
    }
}
