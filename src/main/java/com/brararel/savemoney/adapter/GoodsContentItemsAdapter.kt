/*
 * Binds one goods of a classification grid cell by cell: the image is loaded from
 * goodsClassifyImage and the name is taken from goodsClassifyName. Taps are set on the adapter by
 * GoodsTitleContentAdapter, which creates one of these for each section.
 */
package com.brararel.savemoney.adapter

import android.widget.ImageView
import com.brararel.savemoney.R
import com.brararel.savemoney.entity.GridGoodItemEntity
import com.brararel.savemoney.utils.loadNetworkImageSM
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The goods of one classification: an image over its name.
 */
class GoodsContentItemsAdapter(data: MutableList<GridGoodItemEntity>) : BaseQuickAdapter<GridGoodItemEntity, BaseViewHolder>(R.layout.item_equity_goods, data) {
    override fun convert(holder: BaseViewHolder, item: GridGoodItemEntity) {
        holder.getView<ImageView>(R.id.ivGoods).loadNetworkImageSM(item.goodsClassifyImage)
        holder.setText(R.id.tvGoodsName, item.goodsClassifyName)
    }
}
