/*
 * Two calls made for the main activity. One relays each countdown tick as an SM_TIME_DOWN EventBus
 * post; the other fetches the blind-box tab's configuration from the backend.
 */
package com.draroria.savemoney

import com.draroria.earnmore.entity.EventEntity
import com.brararel.kwnet.Api
import com.brararel.kwnet.BaseEntity
import com.brararel.savemoney.entity.SMHomeIconEntity
import com.google.gson.reflect.TypeToken
import org.greenrobot.eventbus.EventBus

/** Hands the countdown's tick on to whoever listens (the Flutter event channel). */
fun syncSmTime(activity: SaveMoneyMainActivity, smTime: Int) {
    EventBus.getDefault().post(EventEntity(EventEntity.SM_TIME_DOWN, smTime))
}

/** The blind-box tab's configuration: its title, icon and page. */
suspend fun fetchMagicTabInfo(): BaseEntity<MutableList<SMHomeIconEntity>> =
    Api.suspendGet("/home/magicTab", type = object : TypeToken<BaseEntity<MutableList<SMHomeIconEntity>>>() {}.type)
