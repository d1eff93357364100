/* The backend stand-in's privilege (equity) page and withdraw endpoints, from catalogue.json's
 * "privilegeHome", "privilegeClassify", "privilegeGoods", "privilegeHotWords" and "withdraw". */
package com.draroria.backend

import com.google.gson.JsonObject

fun BackendServer.equityRoutes() {
    routes["/privilege/home"] = { catalogue["privilegeHome"] }
    routes["/privilege/classify"] = { list("privilegeClassify") }
    routes["/privilege/hotSearch"] = { list("privilegeHotWords") }

    // The goods of one classification; an unknown classification has none.
    routes["/privilege/product/classify"] = { call ->
        val id = call.param("exchangeClassifyId")?.toIntOrNull() ?: throw BackendServer.Fail(400, "缺少分类")
        list("privilegeGoods").map { it.asJsonObject }.filter { it["exchangeClassifyId"].asInt == id }
    }

    // The figures and choices; a choice is disabled until the device has bound a phone.
    routes["/user/withdraw/info"] = { call ->
        val d = device(call)
        val info = catalogue.getAsJsonObject("withdraw").deepCopy()
        for (key in listOf("redWithdrawList", "diamondWithdrawList")) {
            info.getAsJsonArray(key).forEach {
                if (!d.phoneBind) (it as JsonObject).addProperty("disableReason", "请先绑定手机号")
            }
        }
        info
    }
}
