/*
 * Runs WeChat authorisation from a dialog, trades the code it gives for a token at /user/wx/login,
 * and writes the token, nickname and head image into Api.SP.
 */
package com.draroria.earnmore.dialog

import android.app.AlertDialog
import android.content.Context
import com.blankj.utilcode.util.GsonUtils
import com.brararel.kwnet.Api
import com.brararel.kwnet.BaseEntity
import com.brararel.savemoney.utils.smShowToast
import com.draroria.earnmore.R
import com.tencent.mm.opensdk.WXAuth
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The WeChat login: WeChat authorises, the backend logs in with the code it gives, and the profile
 * from the answer is stored. The result callback is told once: true after a login, false on a
 * cancel or a refused login.
 */
class LoginDialog(context: Context) {
    private class WxLoginEntity(val token: String?, val nickName: String?, val headImage: String?)

    private var resultCallback: ((Boolean) -> Unit)? = null
    /**
     * Only the two buttons close the dialog. The WeChat button leaves the outcome to the auth
     * callback, where a null code counts as a cancel.
     */
    private val dialog = AlertDialog.Builder(context)
        .setTitle(R.string.sdk_login_title)
        .setMessage(R.string.sdk_login_content)
        .setCancelable(false)
        .setPositiveButton(R.string.sdk_login_wx) { _, _ ->
            WXAuth.sendAuth(context) { code -> if (code == null) resultCallback?.invoke(false) else login(code) }
        }
        .setNegativeButton(R.string.sdk_cancel) { _, _ -> resultCallback?.invoke(false) }
        .create()

    fun setResultCallback(cb: (Boolean) -> Unit) {
        resultCallback = cb
    }

    fun show() = dialog.show()

    /**
     * Each login runs in its own main-thread scope, so the toast and the callback happen on the
     * main thread.
     */
    private fun login(code: String) = MainScope().launch {
        // GsonUtils.getType builds BaseEntity with WxLoginEntity as its type argument, so data
        // parses into the private class.
        val ret: BaseEntity<WxLoginEntity> = Api.suspendGet(
            "/user/wx/login", mapOf("code" to code), GsonUtils.getType(BaseEntity::class.java, WxLoginEntity::class.java)
        )
        val data = ret.data
        if (ret.code != 0 || data == null) {
            smShowToast(ret.msg ?: "")
            resultCallback?.invoke(false)
            return@launch
        }
        // Missing fields are stored as empty strings, not left at their old values.
        Api.SP.token = data.token ?: ""
        Api.SP.nickname = data.nickName ?: ""
        Api.SP.headImg = data.headImage ?: ""
        resultCallback?.invoke(true)
    }
}
