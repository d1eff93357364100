/*
 * App-wide helpers used by screens and flows: picking between two values, channel and brand
 * strings, looking up resource ids by reflection, toasts, and opening the browser or loading
 * images. The two suspend functions call the backend through Api, using anonymous Gson TypeTokens
 * for the reply types, and then drive UI. checkVersion ends in an update dialog on the top
 * activity. signAction may first wait for an interstitial ad, then reports a successful sign on
 * EventBus.
 */
package com.draroria.earnmore.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.ImageView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.draroria.earnmore.dialog.NormalContentDialog
import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.entity.Sign7ListEntity
import com.draroria.earnmore.tdad.TDADUtils
import com.brararel.kwnet.Api
import com.brararel.kwnet.BaseEntity
import com.brararel.kwnet.toUrl
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.greenrobot.eventbus.EventBus

/**
 * Both a and b are evaluated before the call, unlike an if expression; for example, opt(x > 0, 1,
 * -1) with x = 3 gives 1.
 */
fun <T> opt(condition: Boolean, a: T, b: T): T = if (condition) a else b

/**
 * The extension compiles to a static opt(boolean, Object, Object), which would clash on the JVM
 * with the function above, hence the separate JVM name.
 */
@JvmName("optOf")
fun <T> Boolean.opt(a: T, b: T): T = opt(this, a, b)

/** The channel this build was published on. */
fun getChannel() = "zdd7_official"

/** The channel the backend gave this device, or the build's own. */
fun getReChannel() = Api.SP.channel.ifEmpty { getChannel() }

/**
 * lowercase() with no locale uses Locale.ROOT, so the result does not depend on the device
 * language.
 */
fun getAppStore(): String = Build.BRAND.lowercase()

/** The id of the resource field named name in an R class, or 0. */
fun getResId(name: String, cls: Class<*>): Int = try {
    // getInt(null) reads a static field. A missing or non-int field throws and yields 0, which
    // Android never uses as a resource id.
    cls.getField(name).getInt(null)
} catch (e: Exception) {
    0
}

fun showToast(text: CharSequence?) {
    if (!text.isNullOrEmpty()) ToastUtils.showShort(text)
}

/** Opens url in the browser. */
fun startOutWeb(context: Context, url: String?) {
    if (url.isNullOrEmpty()) return
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun ImageView.loadNetworkImage(url: String?) {
    if (url != null) Glide.with(context).load(url.toUrl()).into(this)
}

fun setHasAlert(hasAlert: Boolean) {
    Api.SP.hasAlert = hasAlert
}

data class VersionEntity(val versionName: String?, val downloadUrl: String?, val content: String?)

/** Asks the backend for a newer version, and offers its download. */
suspend fun checkVersion() {
    /**
     * The anonymous subclass keeps the full type BaseEntity<VersionEntity> at runtime for Gson,
     * which type erasure would otherwise lose.
     */
    val type = object : TypeToken<BaseEntity<VersionEntity>>() {}.type
    val version = Api.suspendGet<VersionEntity>("/app/version", mapOf("versionName" to AppUtils.getAppVersionName()), type).data
    /**
     * A null reply, or one without a download url, means there is nothing to offer, so no dialog
     * appears.
     */
    if (version?.downloadUrl.isNullOrEmpty()) return
    val activity = ActivityUtils.getTopActivity() ?: return
    NormalContentDialog(activity, "发现新版本 ${version?.versionName}", version?.content ?: "").apply {
        setResultCallback {
            dismiss()
            if (it) startOutWeb(activity, version?.downloadUrl)
        }
    }.show()
}

/**
 * Signs the day of item: the ad of scene first when there is one, then the backend. complete
 * and the HOME_SIGN event are told of a success; showResult toasts the outcome.
 */
suspend fun signAction(
    item: Sign7ListEntity.Item,
    scene: String?,
    context: Context?,
    complete: ((Boolean) -> Unit)?,
    isDouble: Boolean,
    showResult: Boolean
): Boolean {
    // The ad's AdInfoM is discarded: once the ad reports back, the sign request goes out whatever
    // the ad's outcome. A null scene skips the ad entirely.
    if (scene != null) suspendCoroutine<TDADUtils.AdInfoM> { c -> TDADUtils.openHalfIntersAd(scene) { c.resume(it) } }
    val type = object : TypeToken<BaseEntity<Any>>() {}.type
    val result = Api.suspendPost<Any>("/sign/sign", mapOf("day" to item.day, "double" to isDouble), type)
    val success = result.code == 0
    // On failure the toast shows result.msg, and showToast shows nothing when that message is null
    // or empty.
    if (showResult) showToast(if (success) "签到成功，获得${item.coin}金币" else result.msg)
    if (success) EventBus.getDefault().post(EventEntity(EventEntity.HOME_SIGN, item.day))
    // complete also runs on failure, with false, while the HOME_SIGN event follows only a success.
    complete?.invoke(success)
    return success
}
