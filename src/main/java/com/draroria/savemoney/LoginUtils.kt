/*
 * Only the dialog hops to the main dispatcher; the bind request and the Api.SP updates run after
 * withContext returns. Any failure leaves the stored sign-in state untouched.
 */
package com.draroria.savemoney

import android.app.Activity
import com.brararel.kwnet.Api
import com.brararel.kwnet.BaseEntity
import com.brararel.savemoney.utils.smShowToast
import com.draroria.earnmore.entity.EventEntity
import com.google.gson.reflect.TypeToken
import com.phonelogin.sdk.PhoneLogin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The phone sign-in. A bound phone is enough; otherwise the phone sign-in dialog gives a number,
 * which the backend binds to this device. A cancel or a refused bind returns false.
 */
object LoginUtils {
    suspend fun start(activity: Activity?): Boolean {
        if (Api.SP.isPhoneBind) return true
        // Without an activity no dialog can be shown, so the sign-in fails at once.
        if (activity == null) return false
        val phone = withContext(Dispatchers.Main) {
            // A null number from the dialog ends the sign-in with false before any request is
            // sent.
            suspendCoroutine<String?> { cont -> PhoneLogin.show(activity) { cont.resume(it) } }
        } ?: return false
        val result = Api.suspendPost<Any>("/user/phone/bind", mapOf("phone" to phone), object : TypeToken<BaseEntity<Any>>() {}.type)
        if (result.code != 0) {
            // A refused bind shows the backend's message, or an empty text when it sent none, and
            // returns before Api.SP is changed.
            smShowToast(result.msg ?: "")
            return false
        }
        // The phone, phoneBind and login values are all written before the event is posted, so
        // subscribers read the new state.
        Api.SP.phone = phone
        Api.SP.phoneBind = true
        Api.SP.login = true
        EventBus.getDefault().post(EventEntity(EventEntity.SM_MOBILE_LOGIN))
        return true
    }
}
