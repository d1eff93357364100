/*
 * Holds the app's network settings and stored state, and runs the suspending backend calls. SP's
 * properties are delegated to pref, which maps each one to a key in the SharedPreferences file
 * kwnet. suspendGet and suspendPost build their requests through ApiNet, which resolves paths
 * against App.host, so host must be set before the first call.
 */
package com.brararel.kwnet

import android.content.Context
import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object Api {
    var debug = false
    val isDebug get() = debug

    object App {
        /** The backend that answers the host look-up; a setting, read from the system property earnmore.backend. */
        var configHost: String = System.getProperty("earnmore.backend") ?: ""
        /** The API host that the host look-up gave. */
        var host: String = ""
        var lotteryHasAdd = false
    }

    object H5 {
        const val reward = "https://h5.savemoney.example/caishenka/reward/index.html"
    }

    object Image {
        const val icon_home_tag = "/img/icon_home_tag.png"
    }

    /**
     * The stored settings and profile, on SharedPreferences. Each property reads and writes its key
     * at every access, so a value saved anywhere is seen everywhere.
     */
    object SP {
        var deviceId by pref("")
        var oaId by pref("")
        var token by pref("")
        var phone by pref("")
        var nickname by pref("")
        var userId by pref(0L)
        var headImg by pref("")
        var channel by pref("")
        var registerTime by pref("")
        var province by pref("")
        var city by pref("")
        var mobileSp by pref("")
        var isNewDevice by pref(false)
        var reciveNewRed by pref(false)
        var bind by pref(false, "bind")
        /**
         * bind and isBind share the key "bind", so writing either changes both; both would get the
         * JVM setter setBind, so this one is renamed to avoid the clash.
         */
        @set:JvmName("setIsBind") var isBind by pref(false, "bind")
        var phoneBind by pref(false, "phoneBind")
        /**
         * A read-only alias of phoneBind, on the same key.
         */
        val isPhoneBind get() = phoneBind
        var alibcIsBind by pref(false)
        var login by pref(false)
        var userAccept by pref(false)
        var secAccept by pref(false)
        var storeSwitch by pref(false)
        var rebateSwitch by pref(false)
        var ksContentSwitch by pref(false)
        var subjectSwitch by pref(false)
        var videoSwitch by pref(false)
        var withdrawCashAdSwitch by pref(false)
        /**
         * Reads true until false has been stored.
         */
        var isDirectionalPush by pref(true)
        /**
         * Stored as text, like every Double here, because SharedPreferences has no double type.
         */
        var launchEcpm by pref(0.0)
        var launchEcpmId by pref("")
        var smTime by pref(0)
        var h5PayReferer by pref("")
        var hasAlert by pref(false)
    }

    /**
     * The key is the property name unless one is given, and the runtime type of default picks the
     * SharedPreferences getter and setter.
     */
    private fun <T> pref(default: T, key: String? = null) = object : ReadWriteProperty<Any, T> {
        // Looked up on every access rather than held, so the delegates need no Context when they
        // are created.
        private val sp get() = Utils.getApp().getSharedPreferences("kwnet", Context.MODE_PRIVATE)

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            val k = key ?: property.name
            // The stored type follows default, not the value on disk; for example userId, with
            // default 0L, is read by getLong.
            return when (default) {
                is String -> sp.getString(k, default)
                is Boolean -> sp.getBoolean(k, default)
                is Int -> sp.getInt(k, default)
                is Long -> sp.getLong(k, default)
                is Double -> sp.getString(k, default.toString())!!.toDouble()
                else -> default
            } as T
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            val k = key ?: property.name
            // The first apply is Kotlin's scope function around the edits; the second is
            // Editor.apply, which writes to disk in the background while the new value is readable
            // at once.
            sp.edit().apply {
                when (value) {
                    is String -> putString(k, value)
                    is Boolean -> putBoolean(k, value)
                    is Int -> putInt(k, value)
                    is Long -> putLong(k, value)
                    is Double -> putString(k, value.toString())
                }
            }.apply()
        }
    }

    /**
     * GET on the backend, parsed with type (a BaseEntity type). Failures come back as code -1.
     */
    suspend fun <T> suspendGet(url: String, params: Map<String, Any?>? = null, type: Type): BaseEntity<T> =
        suspendCall(url, params, "get", type)

    /** POST on the backend, as suspendGet. */
    suspend fun <T> suspendPost(url: String, params: Map<String, Any?>? = null, type: Type): BaseEntity<T> =
        suspendCall(url, params, "post", type)

    /**
     * The blocking execute runs on the IO dispatcher, so callers on the main thread are suspended
     * rather than blocked.
     */
    private suspend fun <T> suspendCall(url: String, params: Map<String, Any?>?, method: String, type: Type): BaseEntity<T> =
        withContext(Dispatchers.IO) {
            try {
                // use closes the response, and with it the body, on every path.
                ApiNet.instance.mClient.newCall(ApiNet.instance.createRequest(url, params, method)).execute().use {
                    // Any status other than 200 returns code -1 with the HTTP reason phrase, and
                    // the body is not parsed.
                    if (it.code() != 200) BaseEntity(-1, null, it.message(), false)
                    else Gson().fromJson(it.body()?.string() ?: "", type)
                }
            } catch (e: Exception) {
                // Every exception, including an address that cannot be parsed or JSON that does
                // not fit type, ends here as code -1 with this fixed message, so callers only need
                // to check the returned entity.
                BaseEntity(-1, null, "网络请求错误", false)
            }
        }
}
