/*
 * Binds each nullable icon into a banner slide, loading its image with Glide and forwarding clicks
 * to the fragment's callback.
 */
package com.brararel.savemoney

import com.bumptech.glide.Glide
import com.brararel.savemoney.entity.SMHomeIconEntity
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

/**
 * 功能:轮播图图标适配器
 */
internal class BannerIconAdapter(
    private val fragment: SaveMoneyFragment,
    private val beans: List<SMHomeIconEntity.Icon?>?,
) :
    BannerImageAdapter<SMHomeIconEntity.Icon?>(beans) {

    override fun onBindView(
        holder: BannerImageHolder,
        data: SMHomeIconEntity.Icon?,
        position: Int,
        size: Int,
    ) {
        // A null icon or null URL loads an empty string instead of passing null.
        Glide.with(holder.itemView).load(data?.imageUrl ?: "").into(holder.imageView)
        holder.itemView.setOnClickListener {
            fragment.callback?.onSMHomeIconClick(data)
        }
    }
}
