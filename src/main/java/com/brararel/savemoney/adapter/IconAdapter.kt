/*
 * Binds each equity icon: the image is loaded from image and the label is taken from content. The
 * given list is the adapter's backing data.
 */
package com.brararel.savemoney.adapter

import android.widget.ImageView
import com.brararel.savemoney.R
import com.brararel.savemoney.entity.SDHEquityItemEntity
import com.brararel.savemoney.utils.loadNetworkImageSM
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The equity icons: an image over its name.
 */
class IconAdapter(data: MutableList<SDHEquityItemEntity>) : BaseQuickAdapter<SDHEquityItemEntity, BaseViewHolder>(R.layout.item_equity_icon, data) {
    override fun convert(holder: BaseViewHolder, item: SDHEquityItemEntity) {
        holder.getView<ImageView>(R.id.ivIcon).loadNetworkImageSM(item.image)
        holder.setText(R.id.tvIconName, item.content)
    }
}
