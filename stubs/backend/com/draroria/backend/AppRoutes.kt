/* The backend stand-in's launch endpoints: the host look-up and the device check. */
package com.draroria.backend

fun BackendServer.appRoutes() {
    // The API host is this server itself.
    routes["/app/config/host"] = { url }

    // A device is new the first time its deviceId is seen; the answer is its profile.
    routes["/user/device/isNewDevice"] = { call ->
        val isNew = call.deviceId !in devices
        val d = device(call)
        mapOf(
            "isValidDevice" to true, "isNewDevice" to isNew, "token" to d.token, "userId" to d.userId,
            "nickName" to d.nickName, "headImage" to "/img/head_${d.userId}.png", "phone" to d.phone,
            "isBind" to d.bind, "isBindPhone" to d.phoneBind, "isBindTb" to d.tbBind, "isReciveNewRed" to !isNew,
            "channelCode" to call.header("channelCode"), "regTime" to d.regTime,
            "province" to catalogue["province"].asString, "city" to catalogue["city"].asString, "sp" to "中国移动"
        )
    }
}

/** The configuration, sign, version, lottery, reward and account endpoints of the app screens. */
fun BackendServer.appScreenRoutes() {
    routes["/app/config/storeSwitch"] = { catalogue["storeSwitch"].asBoolean }
    routes["/app/config/switch"] = { catalogue["switches"] }
    routes["/app/config/ad"] = { catalogue["adConfig"] }
    routes["/home/magicTab"] = { catalogue["magicTab"] }

    routes["/ad/launch/ecpm"] = { call ->
        if (call.param("ecpmId").isNullOrEmpty()) throw BackendServer.Fail(400, "缺少ecpmId")
        launchEcpmReports.add(mapOf("deviceId" to call.deviceId, "ecpmId" to call.param("ecpmId"), "ecpm" to call.param("ecpm")))
        true
    }

    // Day n is signed (1) once n days were signed, open (0) as the next day when none was signed today, else 2.
    routes["/sign/info"] = { call ->
        val d = device(call)
        val today = java.time.LocalDate.now().toString()
        mapOf("signList" to list("signCoins").mapIndexed { i, coin ->
            val day = i + 1
            val state = when {
                day <= d.signedDays -> 1
                day == d.signedDays + 1 && d.lastSignDate != today -> 0
                else -> 2
            }
            mapOf("day" to day, "coin" to coin.asInt, "toReceiveState" to state)
        })
    }
    routes["/sign/sign"] = { call ->
        val d = device(call)
        val today = java.time.LocalDate.now().toString()
        val day = call.param("day")?.toDouble()?.toInt()
        if (d.lastSignDate == today || day != d.signedDays + 1 || day > list("signCoins").size()) {
            throw BackendServer.Fail(400, "今日已签到")
        }
        d.signedDays = day
        d.lastSignDate = today
        d.coins += list("signCoins")[day - 1].asInt * (if (call.param("double") == "true") 2 else 1)
        d.coins
    }

    // A newer version than the caller's is offered; otherwise the answer is empty.
    routes["/app/version"] = { call ->
        val latest = catalogue.getAsJsonObject("latestVersion")
        fun parts(v: String?) = v.orEmpty().split(".").map { it.toIntOrNull() ?: 0 }
        val mine = parts(call.param("versionName"))
        val newest = parts(latest["versionName"].asString)
        val newer = (0 until maxOf(mine.size, newest.size)).map { newest.getOrElse(it) { 0 } - mine.getOrElse(it) { 0 } }
            .firstOrNull { it != 0 }?.let { it > 0 } ?: false
        if (newer) latest else null
    }

    routes["/lottery/info"] = { call ->
        val d = device(call)
        val lottery = catalogue.getAsJsonObject("lottery")
        mapOf(
            "progressMax" to lottery["progressMax"].asInt, "todayRewardNum" to lottery["todayRewardNum"].asInt,
            "progressBar" to minOf(d.coins / 10, lottery["progressMax"].asInt), "lotteryNum" to 0
        )
    }

    // The extra reward of a cashback order this server knows, once per order.
    routes["/reward/to/extraCashBackReward"] = { call ->
        val orderId = call.param("orderId") ?: ""
        if (orderId !in orders) throw BackendServer.Fail(404, "订单不存在")
        if (!rewardedOrders.add(orderId)) throw BackendServer.Fail(409, "奖励已领取")
        call.param("cashback")
    }

    routes["/user/user/unbindPhone"] = { call ->
        val d = device(call)
        val had = d.phoneBind
        d.phone = ""
        had
    }
    routes["/user/login/state"] = { call -> device(call).bind }
}
