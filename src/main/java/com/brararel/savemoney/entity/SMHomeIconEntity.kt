package com.brararel.savemoney.entity

import com.google.gson.annotations.SerializedName

/**
 * One group of home icons. On the home page position 1 fills the banner and position 2 the icon
 * row; configVOList holds the group's icons.
 */
data class SMHomeIconEntity(@SerializedName("position") var position: Int?,
                            @SerializedName("configVOList") var configVOList: List<Icon>?) {

    /**
     * skipType 0 opens skipUrl inside the app and 1 outside it; loginFlag 1 needs a bound phone
     * first; a referer opens the page with it.
     */
    data class Icon(@SerializedName("title") var title: String?,
                    @SerializedName("imageUrl") var imageUrl: String?,
                    @SerializedName("skipUrl") var skipUrl: String?,
                    @SerializedName("skipType") var skipType: Int?,
                    @SerializedName("loginFlag") var loginFlag: Int?,
                    @SerializedName("referer") var referer: String?)
}
