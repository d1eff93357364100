/*
 * Wraps the callback-based Alibaichuan trade SDK, login and TopAuth calls as suspend functions
 * that each return a result entity. Every suspend method creates a result entity with isSuccess
 * false, switches dispatcher, and suspends with suspendCoroutine until one SDK callback fires.
 * That callback fills the entity and resumes with null, and the method then returns the entity.
 * initUtils runs on Dispatchers.IO after turning on SDK debug logging, while login, logout,
 * openByUrl and authByClientKey run on Dispatchers.Main. checkLogin reads the login flag
 * synchronously on the caller's thread.
 */
package com.brararel.alibaichuann

import android.app.Activity
import android.app.Application
import android.util.Log
import com.alibaba.alibclogin.AlibcLogin
import com.alibaba.alibcprotocol.callback.AlibcLoginCallback
import com.alibaba.alibcprotocol.callback.AlibcTradeCallback
import com.alibaba.alibcprotocol.param.AlibcShowParams
import com.alibaba.alibcprotocol.param.AlibcTaokeParams
import com.alibaba.baichuan.trade.common.AlibcTradeCommon
import com.baichuan.nb_trade.AlibcTrade
import com.baichuan.nb_trade.callback.AlibcTradeInitCallback
import com.baichuan.nb_trade.core.AlibcTradeBiz
import com.baichuan.nb_trade.core.AlibcTradeSDK
import com.randy.alibcextend.auth.AuthCallback
import com.randy.alibcextend.auth.TopAuth
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state between calls; each suspend method builds its own entity, so concurrent calls do
 * not share results.
 */
object AlibaichuanUtils {
    //初始化开发者调试模式
    private fun turnOnDebug() {
        // 日志
        AlibcTradeCommon.turnOnDebug()
        // Enables error logs in addition to the general debug switches of both AlibcTradeCommon
        // and AlibcTradeBiz.
        AlibcTradeCommon.openErrorLog()
        AlibcTradeBiz.turnOnDebug()
    }

    //关闭开发者调试模式
    private fun turnOffDebug() {
        // Reverses each of the three switches in turnOnDebug, in the same order.
        AlibcTradeCommon.turnOffDebug()
        AlibcTradeCommon.closeErrorLog()
        AlibcTradeBiz.turnOffDebug()
    }

    //SDK初始化
    suspend fun initUtils(app: Application): AlibcInitEntity {
        // Debug and error logging are switched on at the start of every initUtils call, before the
        // SDK is initialised.
        turnOnDebug()
        // Starts as a failure with null code and message, so only the callback that fires decides
        // the outcome.
        val entity = AlibcInitEntity(false, null, null)
        withContext(Dispatchers.IO) {
            // The coroutine stays suspended until a callback calls resume; if the SDK never calls
            // back, initUtils never returns.
            suspendCoroutine<Any?> { cont ->
                AlibcTradeSDK.asyncInit(
                    app,
                    mapOf("open4GDownload" to true),
                    object : AlibcTradeInitCallback {
                        override fun onSuccess() {
                            Log.e("alibc", "success")
                            entity.isSuccess = true
                            // The resumed value is ignored; the outcome reaches the caller through
                            // the captured entity instead.
                            cont.resume(null)
                        }

                        override fun onFailure(code: Int, msg: String?) {
                            Log.e("alibc", msg ?: "")
                            entity.apply {
                                isSuccess = false
                                // The SDK's numeric failure code is copied so callers can tell
                                // failure causes apart.
                                this.code = code
                                this.message = msg
                            }
                            cont.resume(null)
                        }
                    })

            }
        }
        // Read only after withContext finishes, so the fields written in the callback are already
        // set.
        return entity
    }

    //登录
    suspend fun login(): AlibcLoginEntity {
        // Begins as a failure with every other field null; only the fields for the branch taken
        // get filled.
        val entity = AlibcLoginEntity(false, null, null, null, null)
        // The login UI call is made on the main thread, whichever dispatcher the caller uses.
        withContext(Dispatchers.Main) {
            suspendCoroutine<Any?> { cont ->
                AlibcLogin.getInstance().showLogin(object : AlibcLoginCallback {
                    // Both values are non-null here, unlike the nullable parameters of the logout
                    // callback.
                    override fun onSuccess(userId: String, userNick: String) {
                        entity.apply {
                            isSuccess = true
                            this.userId = userId
                            this.userNick = userNick
                        }
                        cont.resume(null)
                    }

                    override fun onFailure(code: Int, msg: String?) {
                        entity.apply {
                            isSuccess = false
                            this.code = code
                            message = msg
                        }
                        cont.resume(null)

                    }
                })
            }

        }
        return entity
    }

    //登出
    suspend fun logout(): AlibcLoginEntity {
        // Reuses the login entity type; on success userId and userNick may be null because this
        // callback's parameters are nullable.
        val entity = AlibcLoginEntity(false, null, null, null, null)
        withContext(Dispatchers.Main) {
            suspendCoroutine<Any?> { cont ->
                AlibcLogin.getInstance().logout(object : AlibcLoginCallback {
                    override fun onSuccess(userId: String?, userNick: String?) {
                        entity.apply {
                            isSuccess = true
                            this.userId = userId
                            this.userNick = userNick
                        }
                        cont.resume(null)
                    }

                    override fun onFailure(code: Int, msg: String?) {
                        entity.apply {
                            isSuccess = false
                            this.code = code
                            message = msg
                        }
                        cont.resume(null)
                    }
                })
            }

        }
        return entity
    }

    //通过url加载淘宝页面
    suspend fun openByUrl(activity: Activity, url: String): AlibcOpenEntity {
        // The URL is logged at debug level before any page is opened.
        Log.d("alibc", url)
        val entity = AlibcOpenEntity(false, null, null, null)
        withContext(Dispatchers.Main) {
            suspendCoroutine<Any?> { cont ->
                AlibcTrade.openByUrl(
                    activity,
                    url,
                    AlibcShowParams(),
                    AlibcTaokeParams("", "", ""),
                    mapOf(),
                    object : AlibcTradeCallback {
                        // Only the success flag is set; result is logged, not returned.
                        override fun onSuccess(code: Int, result: Any?) {
                            entity.apply {
                                isSuccess = true
                            }
                            // If result is null, toString logs the text "null" instead of
                            // throwing.
                            Log.e("alibc", result.toString())
                            cont.resume(null)
                        }

                        override fun onFailure(code: Int, msg: String?) {
                            entity.apply {
                                isSuccess = false
                                this.code = code
                                message = msg
                            }
                            // A null message is logged as an empty string.
                            Log.e("alibc", msg ?: "")
                            cont.resume(null)
                        }
                    })
            }
        }
        return entity
    }

    //通过clientKey获取AccessToken
    suspend fun authByClientKey(
        activity: Activity,
        logo: Int,
        appName: String,
        appKey: String
    ): AlibcOpenEntity {
        // Reuses the open-result type, with data carrying the access token on success.
        val entity = AlibcOpenEntity(false, null, null, null)
        withContext(Dispatchers.Main) {
            suspendCoroutine<Any?> { cont ->
                TopAuth.showAuthDialog(activity, logo, appName, appKey, object : AuthCallback {
                    override fun onSuccess(accessToken: String?, expireTime: String?) {
                        entity.apply {
                            isSuccess = true
                            // data keeps the access token; the expiry time is not stored.
                            data = accessToken
                        }
                        cont.resume(null)
                    }

                    // The error code is not kept, so code stays null on failure here.
                    override fun onError(code: String?, msg: String?) {
                        // Only the message is set, so a failed authorisation leaves code null and
                        // data null.
                        entity.apply {
                            isSuccess = false
                            message = msg
                        }
                        cont.resume(null)
                    }
                })
            }
        }
        return entity
    }

    /**
     * Not suspending: reads isLogin directly on the calling thread, without the dispatcher switch
     * used by login and logout.
     */
    fun checkLogin() = AlibcLogin.getInstance().isLogin
}
