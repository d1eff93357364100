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
