package com.brararel.savemoney.entity

/**
 * The privilege home: its banners, its icons and its one-row adverts. A missing list stays null.
 */
data class SDHEquityHomeEntity(
    var bannerList: List<SDHEquityItemEntity>?,
    var iconList: List<SDHEquityItemEntity>?,
    var advertisingList: List<SDHEquityItemEntity>?
)
