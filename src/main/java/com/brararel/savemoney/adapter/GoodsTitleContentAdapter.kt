/*
 * Shows each section's classification name over a three-column grid, and gives each section its
 * own GoodsContentItemsAdapter, built afresh on every bind. A tap inside a grid calls the callback
 * set through setItemClickCallback with the section's classification, that inner adapter, the
 * tapped view and the position within the section; with no callback set, taps do nothing.
 */
package com.brararel.savemoney.adapter

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brararel.savemoney.R
import com.brararel.savemoney.entity.GoodsTitleContentEntity
import com.brararel.savemoney.entity.SDHGoodsTitleEntity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The content sections: a classification's name over a grid of its goods. A tap on a goods is
 * handed to the item click callback with the section's classification.
 */
class GoodsTitleContentAdapter(data: MutableList<GoodsTitleContentEntity>) : BaseQuickAdapter<GoodsTitleContentEntity, BaseViewHolder>(R.layout.item_equity_goods_title_content, data) {
    private var itemClickCallback: ((SDHGoodsTitleEntity?, GoodsContentItemsAdapter, View, Int) -> Unit)? = null

    fun setItemClickCallback(callback: (SDHGoodsTitleEntity?, GoodsContentItemsAdapter, View, Int) -> Unit) {
        itemClickCallback = callback
    }

    override fun convert(holder: BaseViewHolder, item: GoodsTitleContentEntity) {
        holder.setText(R.id.tvContentTitle, item.goodsTitleEntity?.exchangeClassifyName)
        // A null itemList gives an empty grid, and the copy keeps the section's own list
        // unchanged.
        val itemsAdapter = GoodsContentItemsAdapter(item.itemList.orEmpty().toMutableList())
        itemsAdapter.setOnItemClickListener { _, view, position ->
            itemClickCallback?.invoke(item.goodsTitleEntity, itemsAdapter, view, position)
        }
        holder.getView<RecyclerView>(R.id.rvContentItems).run {
            layoutManager = GridLayoutManager(context, 3)
            adapter = itemsAdapter
        }
    }
}
