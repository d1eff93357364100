/* The backend stand-in's account endpoints: phone binding and WeChat login. */
package com.draroria.backend

fun BackendServer.accountRoutes() {
    // Binds a mainland mobile number (11 digits, 1 then 3-9) to the caller's device.
    routes["/user/phone/bind"] = { call ->
        val phone = call.param("phone") ?: ""
        if (!Regex("1[3-9]\\d{9}").matches(phone)) throw BackendServer.Fail(1001, "手机号格式不正确")
        val d = device(call)
        d.phone = phone
        mapOf("phone" to d.phone, "isBindPhone" to d.phoneBind)
    }

    // A WeChat auth code logs the caller's device in and marks it bound; the nickname comes from the code.
    routes["/user/wx/login"] = { call ->
        val code = call.param("code")
        if (code.isNullOrEmpty()) throw BackendServer.Fail(1002, "微信授权失败")
        val d = device(call)
        d.bind = true
        d.nickName = "微信用户${code.takeLast(4)}"
        mapOf("token" to d.token, "nickName" to d.nickName, "headImage" to "/img/head_${d.userId}.png")
    }
}
