package com.brararel.savemoney.entity

/**
 * One banner, icon or advert. skipType 1 opens jumpUrl inside the app; content is its title.
 */
data class SDHEquityItemEntity(
    var image: String?,
    var content: String?,
    var jumpUrl: String?,
    var referer: String?,
    var skipType: Int?
)
