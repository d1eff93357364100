/*
 * Builds and sends the backend requests. The single OkHttpClient is created lazily and shared by
 * every call, and createRequest turns a path, its parameters and a method into a Request whose
 * address comes from toUrl.
 */
package com.brararel.kwnet

import com.google.gson.Gson
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.util.concurrent.TimeUnit

/**
 * The one HTTP client of the app. Every request is made against Api.App.host and carries the
 * headers that headersCallback gives at the time it is built.
 */
class ApiNet private constructor() {
    companion object {
        @JvmStatic
        val instance: ApiNet by lazy { ApiNet() }
    }

    /**
     * Read each time a request is built, so a changed header such as a new token applies to the
     * next request; while null, no extra headers are sent.
     */
    var headersCallback: (() -> Map<String, String>)? = null

    val mClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * A "get" sends params as the query; any other method posts them as a JSON body.
     */
    fun createRequest(path: String, params: Map<String, Any?>?, method: String): Request {
        val url = HttpUrl.get(path.toUrl()).newBuilder()
        val builder = Request.Builder()
        if (method.equals("get", true)) {
            // Null values are dropped, so mapOf("tabId" to null) sends no tabId at all.
            params?.forEach { (k, v) -> if (v != null) url.addQueryParameter(k, v.toString()) }
            builder.get()
        } else {
            // Null params still post the body {}.
            val json = Gson().toJson(params ?: emptyMap<String, Any?>())
            // The method name is upper-cased, so "post" is sent as POST.
            builder.method(method.uppercase(), RequestBody.create(MediaType.get("application/json; charset=utf-8"), json))
        }
        // header() replaces any header of the same name that was set before.
        headersCallback?.invoke()?.forEach { (k, v) -> builder.header(k, v) }
        return builder.url(url.build()).build()
    }
}

/**
 * A path is joined to Api.App.host; a full http(s) address stays as it is.
 */
fun String.toUrl(): String {
    if (startsWith("http://") || startsWith("https://")) return this
    // Slashes are trimmed on both sides, so that host "h/" with path "/p" gives "h/p" with exactly
    // one slash between them.
    return Api.App.host.trimEnd('/') + "/" + trimStart('/')
}
