/*
 * Stand-in for the app's backend, which cannot be had: a small HTTP server on 127.0.0.1 with its
 * state in memory and its catalogue in catalogue.json beside it. Every answer has the BaseEntity
 * shape and is computed from the request and the state. Images named in the catalogue are served
 * as small solid placeholders under /img/.
 */
package com.draroria.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

class BackendServer(port: Int = 0) {
    /** One request: its query or JSON body as params, and its headers. */
    class Call(val method: String, val params: Map<String, Any?>, private val exchange: HttpExchange) {
        fun header(name: String): String = exchange.requestHeaders.getFirst(name) ?: ""
        val deviceId get() = header("deviceId")
        fun param(name: String): String? = params[name]?.toString()
    }

    /** Thrown by a route to answer with a non-zero code. */
    class Fail(val code: Int, msg: String) : Exception(msg)

    /** A device's profile, made the first time its deviceId is seen. */
    class Device(val deviceId: String, val userId: Long) {
        var token = "tk_${deviceId.hashCode().toUInt()}_$userId"
        var nickName = "用户$userId"
        var phone = ""
        var bind = false
        var tbBind = false
        var regTime = java.time.LocalDate.now().toString()
        var signedDays = 0
        var lastSignDate = ""
        var coins = 0
        val phoneBind get() = phone.isNotEmpty()
    }

    val catalogue: JsonObject = javaClass.getResourceAsStream("/catalogue.json")!!.reader(Charsets.UTF_8)
        .use { JsonParser.parseReader(it).asJsonObject }
    val devices = linkedMapOf<String, Device>()
    val blockedDevices = catalogue.getAsJsonArray("blockedDevices").map { it.asString }.toMutableSet()
    val routes = linkedMapOf<String, (Call) -> Any?>()
    val launchEcpmReports = mutableListOf<Map<String, Any?>>()
    val orders = mutableSetOf<String>()
    val rewardedOrders = mutableSetOf<String>()
    val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        appRoutes()
        homeRoutes()
        accountRoutes()
        appScreenRoutes()
        equityRoutes()
        server.createContext("/") { ex -> ex.use { handle(it) } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    /** The device that sends this call; a blocked or missing deviceId is refused. */
    fun device(call: Call): Device {
        val id = call.deviceId
        if (id.isEmpty() || id in blockedDevices) throw Fail(403, "当前设备不可用")
        return devices.getOrPut(id) { Device(id, 10000L + devices.size + 1) }
    }

    fun list(key: String) = catalogue.getAsJsonArray(key)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/img/")) return send(ex, 200, "image/png", placeholder(path))
        val route = routes[path] ?: return send(ex, 404, "text/plain", "no such path".toByteArray())
        val params = LinkedHashMap<String, Any?>()
        ex.requestURI.rawQuery?.split("&")?.filter { it.isNotEmpty() }?.forEach {
            val kv = it.split("=", limit = 2)
            params[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.isNotBlank()) {
            @Suppress("UNCHECKED_CAST")
            params.putAll(gson.fromJson(body, Map::class.java) as Map<String, Any?>)
        }
        val answer = try {
            mapOf("code" to 0, "data" to route(Call(ex.requestMethod, params, ex)), "msg" to "ok", "success" to true)
        } catch (f: Fail) {
            mapOf("code" to f.code, "data" to null, "msg" to f.message, "success" to false)
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).toByteArray())
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** A 48x48 image of one colour, taken from the image's name. */
    private fun placeholder(path: String): ByteArray {
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((path.hashCode() and 0xff) / 255f, 0.6f, 0.9f)
        g.fillRect(0, 0, 48, 48)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
