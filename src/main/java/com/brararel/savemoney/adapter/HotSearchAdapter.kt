/*
 * Shows each hot word as the text of a single-label row.
 */
package com.brararel.savemoney.adapter

import com.brararel.savemoney.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The hot words of the equity search bar.
 */
class HotSearchAdapter(data: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_equity_hot_search, data) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.setText(R.id.tvHotKey, item)
    }
}
