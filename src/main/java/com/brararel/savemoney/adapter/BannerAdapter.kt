/*
 * Fills each banner page with one image taken from the item's image address. The given list is the
 * adapter's own data, so pages are added or removed by changing it and notifying the adapter.
 */
package com.brararel.savemoney.adapter

import android.widget.ImageView
import com.brararel.savemoney.R
import com.brararel.savemoney.entity.SDHEquityItemEntity
import com.brararel.savemoney.utils.loadNetworkImageSM
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The equity banner pages, one image each.
 */
class BannerAdapter(data: MutableList<SDHEquityItemEntity>) : BaseQuickAdapter<SDHEquityItemEntity, BaseViewHolder>(R.layout.item_equity_banner, data) {
    override fun convert(holder: BaseViewHolder, item: SDHEquityItemEntity) {
        holder.getView<ImageView>(R.id.ivBanner).loadNetworkImageSM(item.image)
    }
}
