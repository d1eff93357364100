package com.draroria.earnmore.entity

/**
 * Pairs an event key with an optional payload of any type; as a data class, two instances are
 * equal only when both the key and the payload are equal.
 */
data class EventEntity (
    val event: String,
    val value: Any? = null
) {
    /**
     * Each key is a plain string equal to its own name, so event accepts any string, not only
     * these.
     */
    companion object {
        const val COUPON_SELECT = "COUPON_SELECT"
        const val FRAGMENT_BY_TITLE = "FRAGMENT_BY_TITLE"
        const val FRAGMENT_BY_INDEX = "FRAGMENT_BY_INDEX"
        const val TAB_REFRESH_TAGS = "TAB_REFRESH_TAGS"
        const val TAB_RELOAD_TAGS = "TAB_RELOAD_TAGS"
        const val WITHDRAW_ACTIVITY = "WITHDRAW_ACTIVITY"
        const val LOGIN = "LOGIN"
        const val LOGOUT = "LOGOUT"
        const val HOME_SIGN = "HOME_SIGN" //签到领金币
        const val PAY_RESULT = "PAY_RESULT" //支付结果
        const val LOTTERY_PROGRESS = "LOTTERY_PROGRESS" //抽奖
        const val APP_RELAUNCH = "APP_RELAUNCH" //从后台切前台
        const val SM_CUSTOM_SERVICE_CLOSE = "SM_CUSTOM_SERVICE_CLOSE" //小满客服关闭
        const val SM_MOBILE_LOGIN = "SM_MOBILE_LOGIN" //小满客服登录
        const val SM_TIME_DOWN = "SM_TIME_DOWN" //小满客服广播时间
        const val QUESTION_HOME_REFRESH = "QUESTION_HOME_REFRESH"  //刷新问卷列表
        const val QUESTION_HOME_ADD_RED = "QUESTION_HOME_ADD_RED"  //首页问答红点
        const val GET_LOCATION = "GET_LOCATION"  //刷新位置
    }
}
