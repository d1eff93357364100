/* The backend stand-in's home and charge endpoints: the home icons, hot words, goods tabs and goods,
 * the charge offers and charge orders, and the cashback order each charge order leaves waiting. */
package com.draroria.backend

fun BackendServer.homeRoutes() {
    // deviceId -> its last charge order, waiting to be reported (once) as a cashback order.
    val pendingCashback = mutableMapOf<String, Map<String, String>>()
    var orderCount = 0

    // Icon groups; image paths are answered as addresses on this server.
    routes["/home/icons"] = {
        list("homeIcons").deepCopy().onEach { group ->
            group.asJsonObject.getAsJsonArray("configVOList").forEach {
                val icon = it.asJsonObject
                icon.addProperty("imageUrl", url + icon["imageUrl"].asString)
            }
        }
    }
    routes["/home/hotWords"] = { list("homeHotWords") }
    routes["/home/tabs"] = { list("homeTabs") }
    // The goods of one tab; an unknown tab has none.
    routes["/home/goods"] = { call -> list("homeGoods").filter { it.asJsonObject["tabId"].asString == call.param("tabId") } }

    routes["/charge/offers"] = {
        val page = catalogue.getAsJsonObject("chargePage")
        mapOf("bannerImage" to page["bannerImage"].asString, "bannerUrl" to page["bannerUrl"].asString,
            "offers" to list("chargeOffers"))
    }

    // An order for one offer to the phone given: a fresh id and a pay cert made from it.
    routes["/charge/order/create"] = { call ->
        val d = device(call)
        val offer = list("chargeOffers").map { it.asJsonObject }.firstOrNull { it["id"].asString == call.param("offerId") }
            ?: throw BackendServer.Fail(404, "充值面额不存在")
        if (call.param("phone").isNullOrEmpty()) throw BackendServer.Fail(400, "请先登录手机号")
        val orderId = "CO${d.userId}${++orderCount}"
        orders.add(orderId)
        pendingCashback[d.deviceId] = mapOf("id" to orderId, "money" to offer["price"].asString)
        mapOf("orderId" to orderId, "payCert" to "cert_${orderId}_${offer["price"].asString}")
    }

    // The device's waiting order, reported once; null when there is none.
    routes["/order/cashback/pending"] = { call -> pendingCashback.remove(device(call).deviceId) }
}
