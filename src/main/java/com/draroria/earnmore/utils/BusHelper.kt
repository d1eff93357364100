/*
 * Holds the lottery progress shared across the app. Posts FRAGMENT_BY_INDEX with an index on the
 * default EventBus, so a subscriber can switch the main screen's fragment.
 */
package com.draroria.earnmore.utils

import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.entity.LotteryInfoEntity
import org.greenrobot.eventbus.EventBus

/** Shared state and the events that move the main screen. */
object BusHelper {
    var lotteryProgress: LotteryInfoEntity? = null

    fun showFragmentByIndex(index: Int) {
        EventBus.getDefault().post(EventEntity(EventEntity.FRAGMENT_BY_INDEX, index))
    }
}
