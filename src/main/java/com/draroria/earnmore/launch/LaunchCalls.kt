/*
 * Gives LaunchActivity its start-up steps as extensions: the host look-up, device ids, the device
 * check, config and switch loading, ecpm reporting, the login state, and the consent and warning
 * dialogs. Most steps store what the backend returns into Api.SP or MyUser, and keep the old value
 * when the answer has no data. The dialogs suspend the caller until a button is pressed.
 */
package com.draroria.earnmore.launch

import android.app.Dialog
import android.widget.TextView
import com.blankj.utilcode.util.DeviceUtils
import com.draroria.earnmore.R
import com.draroria.earnmore.dialog.NormalContentDialog
import com.draroria.earnmore.entity.LoginEntity
import com.draroria.earnmore.flutter.FlutterMainActivity
import com.draroria.earnmore.utils.MyUser
import com.brararel.kwnet.Api
import com.brararel.kwnet.BaseEntity
import com.google.gson.reflect.TypeToken
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** The host look-up, asked of the configured backend. */
suspend fun LaunchActivity.getHost(): BaseEntity<String> {
    // With no config host, no request is made and the caller gets code -1 with a message.
    if (Api.App.configHost.isEmpty()) return BaseEntity(-1, null, "未配置服务地址", false)
    return Api.suspendGet(Api.App.configHost + "/app/config/host", type = object : TypeToken<BaseEntity<String>>() {}.type)
}

fun LaunchActivity.loadOaid() {
    // An id is made only while none is stored, so later launches keep the first one.
    if (Api.SP.oaId.isEmpty()) Api.SP.oaId = DeviceUtils.getUniqueDeviceId("oaid_")
}

fun LaunchActivity.loadDeviceid(): String? = DeviceUtils.getUniqueDeviceId()

suspend fun LaunchActivity.isNewDevice(): BaseEntity<LoginEntity> =
    Api.suspendPost("/user/device/isNewDevice", type = object : TypeToken<BaseEntity<LoginEntity>>() {}.type)

/** Tells of an unusable device: true goes on, false closes the app. */
suspend fun LaunchActivity.againCheck(error: String): Boolean = suspendCoroutine { cont ->
    NormalContentDialog(this, "提醒", error).apply {
        // The dialog is closed before the caller resumes, and the true or false is passed on as
        // given.
        setResultCallback {
            dismiss()
            cont.resume(it)
        }
    }.show()
}

suspend fun LaunchActivity.refreshStoreSwitch() {
    Api.suspendGet<Boolean>("/app/config/storeSwitch", type = object : TypeToken<BaseEntity<Boolean>>() {}.type)
        .data?.let { Api.SP.storeSwitch = it }
}

data class SwitchConfig(
    val subjectSwitch: Boolean?, val ksContentSwitch: Boolean?, val videoSwitch: Boolean?, val withdrawCashAdSwitch: Boolean?
)

suspend fun LaunchActivity.loadSwitchConfig() {
    val config = Api.suspendGet<SwitchConfig>("/app/config/switch", type = object : TypeToken<BaseEntity<SwitchConfig>>() {}.type).data
        ?: return
    /**
     * A field the answer leaves out turns its switch off, while an answer with no data changes
     * none of them.
     */
    Api.SP.subjectSwitch = config.subjectSwitch ?: false
    Api.SP.ksContentSwitch = config.ksContentSwitch ?: false
    Api.SP.videoSwitch = config.videoSwitch ?: false
    Api.SP.withdrawCashAdSwitch = config.withdrawCashAdSwitch ?: false
}

suspend fun LaunchActivity.loadAdConfig() {
    Api.suspendGet<MyUser.AdConfig>("/app/config/ad", type = object : TypeToken<BaseEntity<MyUser.AdConfig>>() {}.type)
        .data?.let { MyUser.adConfig = it }
}

/** Reports the launch ad's ecpm once; the stored one is cleared when the backend took it. */
suspend fun LaunchActivity.reportLaunchEcpm() {
    val result = Api.suspendPost<Any>(
        "/ad/launch/ecpm", mapOf("ecpmId" to Api.SP.launchEcpmId, "ecpm" to Api.SP.launchEcpm),
        object : TypeToken<BaseEntity<Any>>() {}.type
    )
    // Any other code keeps the stored ecpm and id, so a later call sends them again.
    if (result.code == 0) {
        Api.SP.launchEcpm = 0.0
        Api.SP.launchEcpmId = ""
    }
}

suspend fun LaunchActivity.checkLoginState() {
    Api.suspendGet<Boolean>("/user/login/state", type = object : TypeToken<BaseEntity<Boolean>>() {}.type)
        .data?.let { Api.SP.login = it }
}

/**
 * Asks a new user's consent, with the user agreement and the privacy policy a tap away. Accepting
 * stores both consents and goes on as a returning user; refusing closes the app.
 */
suspend fun LaunchActivity.initNewUser(channel: String) {
    val accepted = suspendCoroutine { cont ->
        Dialog(this).apply {
            setContentView(R.layout.dialog_consent)
            // Back and outside taps cannot close it. The agreement and privacy links open pages
            // but leave the dialog waiting, so only accept or refuse resumes.
            setCancelable(false)
            findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener { FlutterMainActivity.startWebAgreement(this@initNewUser, false) }
            findViewById<TextView>(R.id.tv_privacy).setOnClickListener { FlutterMainActivity.startWebAgreement(this@initNewUser, true) }
            // Each button dismisses the dialog before it resumes the coroutine.
            findViewById<TextView>(R.id.btn_accept).setOnClickListener { dismiss(); cont.resume(true) }
            findViewById<TextView>(R.id.btn_refuse).setOnClickListener { dismiss(); cont.resume(false) }
        }.show()
    }
    if (accepted) {
        Api.SP.userAccept = true
        Api.SP.secAccept = true
        // Both consents are written before startGetHost, so they are stored whatever happens after
        // it.
        startGetHost()
    } else {
        finish()
    }
}
