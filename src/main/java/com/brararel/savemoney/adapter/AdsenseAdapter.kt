/*
 * Loads each advert's image into the row's only view, and no taps are handled here. The list
 * passed in becomes the adapter's own data, so changes to it show after a notify call.
 */
package com.brararel.savemoney.adapter

import android.widget.ImageView
import com.brararel.savemoney.R
import com.brararel.savemoney.entity.SDHEquityItemEntity
import com.brararel.savemoney.utils.loadNetworkImageSM
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The one-row adverts, one image each.
 */
class AdsenseAdapter(data: MutableList<SDHEquityItemEntity>) : BaseQuickAdapter<SDHEquityItemEntity, BaseViewHolder>(R.layout.item_equity_adsense, data) {
    override fun convert(holder: BaseViewHolder, item: SDHEquityItemEntity) {
        holder.getView<ImageView>(R.id.ivAdsense).loadNetworkImageSM(item.image)
    }
}
