/*
 * Tracks which classification title is selected by its list index and colours that row differently
 * from the rest. The first row starts out selected, and setCurrentItemSelected moves the selection
 * and redraws every row.
 */
package com.brararel.savemoney.adapter

import android.graphics.Color
import com.brararel.savemoney.R
import com.brararel.savemoney.entity.SDHGoodsTitleEntity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The classification titles beside the goods; one title at a time is selected.
 */
class GoodsTitleAdapter(data: MutableList<SDHGoodsTitleEntity>) : BaseQuickAdapter<SDHGoodsTitleEntity, BaseViewHolder>(R.layout.item_equity_goods_title, data) {
    private var currentSelectedPosition = 0

    fun getCurrentSelectedPosition(): Int = currentSelectedPosition

    fun resetAllSelectedState() {
        // -1 matches no row, so no title is coloured as selected; rows that are already drawn keep
        // their colour until the next notify.
        currentSelectedPosition = -1
    }

    fun setCurrentItemSelected(position: Int) {
        currentSelectedPosition = position
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: SDHGoodsTitleEntity) {
        // The row's current layout position is compared with the stored index, so the selection
        // follows positions rather than items.
        val selected = holder.layoutPosition == currentSelectedPosition
        holder.setText(R.id.tvGoodTitle, item.exchangeClassifyName)
        holder.setTextColor(R.id.tvGoodTitle, if (selected) Color.parseColor("#FF5A28") else Color.parseColor("#333333"))
    }
}
