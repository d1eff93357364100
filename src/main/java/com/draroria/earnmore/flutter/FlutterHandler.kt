/*
 * Connects a Flutter screen to native Android code through two named platform channels. Dart calls
 * methods by name on the method channel. Each call is answered from stored preferences, by
 * starting activities or dialogs, or by launching a main-thread coroutine that receives the
 * MethodChannel.Result and replies later. Native code pushes values back to Dart through the event
 * sink, which exists only while Dart is listening on the event channel. Payment state flows
 * through the payHasLaunch flag and EventBus posts, and configureFlutterEngine must run before
 * pageRelaunch because methodChannel is lateinit.
 */
package com.draroria.earnmore.flutter

import android.app.AlertDialog
import android.content.Intent
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.draroria.earnmore.R
import com.draroria.earnmore.activity.SignActivity
import com.draroria.earnmore.dialog.CouponsDialog
import com.draroria.earnmore.dialog.LoginDialog
import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.entity.LotteryInfoEntity
import com.draroria.earnmore.entity.LotteryResultM
import com.draroria.earnmore.nativeWeb.WebViewActivity
import com.draroria.earnmore.tdad.TDADUtils
import com.draroria.earnmore.utils.BusHelper
import com.draroria.earnmore.utils.InitUtils
import com.draroria.earnmore.utils.MyUser
import com.draroria.earnmore.utils.getChannel
import com.draroria.earnmore.utils.getResId
import com.draroria.earnmore.utils.opt
import com.draroria.earnmore.utils.setHasAlert
import com.draroria.savemoney.SaveMoneyMainActivity
import com.draroria.earnmore.utils.showToast
import com.brararel.kwnet.Api.SP
import com.brararel.kwnet.ApiNet
import com.brararel.savemoney.utils.smShowToast
import io.flutter.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Delegating to MainScope means every launch here runs on the main dispatcher under a
 * SupervisorJob, so one failed coroutine does not cancel the others.
 */
class FlutterHandler(val activity: FlutterActivity) : EventChannel.StreamHandler,
    CoroutineScope by MainScope() {
    /**
     * Kept so the stream handler stays registered for as long as this handler lives.
     */
    private var eventChannel: EventChannel? = null
    lateinit var methodChannel: MethodChannel
    /**
     * Non-null only between onListen and onCancel, so pushes made outside that window are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Set when Dart reports that a payment started, and cleared by pageRelaunch once it has told
     * Dart to relaunch.
     */
    private var payHasLaunch: Boolean = false
    /**
     * Cached lottery progress; lotteryCodeOnFlutterAlert refetches it when alertType is 1, or when
     * alertType is 0 and it is still null.
     */
    var info: LotteryInfoEntity? = null
    var adScene: String? = null

    /**
     * Both channels use the engine's binary messenger, so the channel names must match the ones
     * the Dart side opens.
     */
    fun configureFlutterEngine(
        flutterEngine: FlutterEngine
    ) {
        eventChannel = EventChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "f_earn_more_event_channel"
        )
        eventChannel?.setStreamHandler(this)
        methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "f_earn_more_method_channel"
        )
        // Branches that launch a coroutine return at once and leave the reply to the suspended
        // helper, which must call result exactly once.
        methodChannel.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            when (call.method) {
                "isDebug" -> {
                    result.success(opt(false, 0, 1))
                }
                "customId" -> {
                    result.success("YOUR_CUSTOM_ID")
                }
                "CHANNEL" -> {
                    result.success(getChannel())
                }
                "userInfo" -> {
                    result.success(
                        GsonUtils.toJson(
                            mapOf(
                                "nickname" to SP.nickname,
                                "headImage" to SP.headImg
                            )
                        )
                    )
                }
                "getIsZdd6" -> {
                    // The two literals differ, so Dart always receives false.
                    result.success("zdd7" == "zdd6")
                }
                "getUserInfoZS" -> {
                    val m = mutableMapOf<String,Any?>()
                    m["phone"] = SP.phone
                    m["registerTime"] = SP.registerTime
                    m["deviceId"] = SP.deviceId
                    result.success(GsonUtils.toJson(m))
                }
                "appInfo" -> {
                    val m = mutableMapOf<String,Any?>()
                    m["deviceId"] = SP.deviceId
                    result.success(GsonUtils.toJson(m))
                }
                "getHeader" ->{
                    // With no headers callback set, headers is null and that null is what gets
                    // serialized.
                    val headers = ApiNet.instance.headersCallback?.invoke()
                    result.success(GsonUtils.toJson(headers))
                }
                "isPhoneBind" -> {
                    result.success(SP.isPhoneBind)
                }
                "isLogin" -> {
                    result.success(opt(SP.login, 1, 0))
                }
                "logout" -> {
                    SP.login = false
                    // The start is issued before the stack is cleared. The new activity is not yet
                    // created when the others are finished, so SaveMoneyMainActivity remains.
                    ActivityUtils.startActivity(SaveMoneyMainActivity::class.java)
                    ActivityUtils.finishAllActivities()
                    result.success(true)
                }
                "logoutZS" -> {
                    // Unlike logout, no new activity is started, so the app has no open activity
                    // afterwards.
                    SP.login = false
                    ActivityUtils.finishAllActivities()
                    result.success(true)
                }
                "cancellation" -> {
                    // Account cancellation clears the login, bind and phone-bind flags before
                    // closing every activity.
                    SP.login = false
                    SP.bind = false
                    SP.phoneBind = false
                    ActivityUtils.finishAllActivities()
                    result.success(true)
                }
                "exit" -> {
                    ActivityUtils.finishAllActivities()
                    result.success(true)
                }
                "switchDirectionalPush" -> {
                    // Toggles the stored flag, so two calls in a row restore the original value.
                    SP.isDirectionalPush = !SP.isDirectionalPush
                    result.success(true)
                }
                "isDirectionalPush" -> {
                    result.success(SP.isDirectionalPush)
                }
                "finished" -> {
                    finish()
                    result.success(true)
                }
                "onBackPress" -> {
                    onBackPress()
                    result.success(true)
                }
                "request" -> {
                    // The arguments are cast from whatever Dart sent, and sendRequest is
                    // responsible for the reply.
                    launch {
                        sendRequest(
                            result,
                            call.argument("url") as String?,
                            call.argument("data") as Map<String, Any>?,
                            call.argument("method") as String?
                        )
                    }
                }
                "payFinished"->{
                    // Reply first, then notify EventBus subscribers of PAY_RESULT after the
                    // Flutter activity has been asked to close.
                    finish()
                    result.success(true)
                    EventBus.getDefault().post(EventEntity("PAY_RESULT"))
                }
                "payHasLaunch" -> {
                    result.success(true)
                    payHasLaunch = true
                }
                "gotoWithdraw" -> {
                    // activity.finish only schedules closing, so the coroutine launched next still
                    // runs. The reply is sent before gotoWithdrawPage completes.
                    finish()
                    launch {
                        gotoWithdrawPage()
                    }
                    result.success(true)
                }
                "gotoChargePage" -> {
                    finish()
                    result.success(true)
                    // The payload list holds id and rechargeType in that order, and either entry
                    // may be null if Dart omitted it.
                    EventBus.getDefault().post(
                        EventEntity(
                            "COUPON_SELECT",
                            arrayListOf(call.argument<String>("id"), call.argument<String>("rechargeType"))
                        )
                    )
                }
                "handlerCashback" -> {
                    val id = call.argument<String>("id")
                    val money = call.argument<String>("money")
                    launch {
                        // Missing money or id become empty strings before they are handed to
                        // ClaimRewardCall.
                        ClaimRewardCall(result, this@FlutterHandler, money ?: "", id ?: "").run()
                    }
                }
                "handlerCashbackCheck" -> {
                    launch {
                        CashbackCall(call, result, this@FlutterHandler).run()
                    }
                }
                "showSceneAD" -> {
                    // The reply is deferred until the ad flow invokes the callback with its result
                    // map.
                    showSceneAd(call.argument("scene")) { result.success(it) }
                }
                "showAD" -> {
                    showAd { result.success(it) }
                }
                "showCouponsDialog6Time" -> {
                    // Both coupon dialogs forward whatever their callback produces as the reply.
                    // This one is built with the "H5Last" argument.
                    CouponsDialog(activity, "H5Last").apply {
                        callback = { result.success(it) }
                    }.show()
                }
                "showCouponsDialog" -> {
                    CouponsDialog(activity).apply {
                        callback = { result.success(it) }
                    }.show()
                }
                "showNewLotteryAd" -> {
                }
                "getVideoSwitch" -> result.success(opt(SP.videoSwitch,1,0))
                "toLogin" -> {
                    // The login outcome becomes the reply once the dialog reports it.
                    LoginDialog(activity).apply {
                        setResultCallback { result.success(it) }
                    }.show()
                }
                "mobileUnbind" -> {
                    // The positive button hands both the dialog and the result to
                    // unbindPhoneAndLogout, which replies. The neutral button replies false
                    // itself.
                    AlertDialog.Builder(activity, 0)
                        .setTitle("是否退出登录?")
                        .setPositiveButton("是的") { dialog, _ ->
                            launch {
                                unbindPhoneAndLogout(this@FlutterHandler, result, dialog)
                            }
                        }
                        .setNeutralButton("取消") { dialog, _ ->
                            result.success(false)
                            dialog.dismiss()
                        }
                        .create().show()
                }
                "mobileBind" -> {
                    launch {
                        startLoginAndReply(this@FlutterHandler, result)
                    }
                }
                "sendUMContact" -> {
                    val event: String? = call.argument<String>("event")
                    val data = call.argument<Map<String, Any>>("data")
                    // Without an event name nothing is sent, but Dart still gets true.
                    event?.let {
                        InitUtils.sendEvent(event, data)
                    }
                    result.success(true)
                }
                "startOuterWeb" -> {
                    launch {
                        StartOuterWebCall(call, this@FlutterHandler, result).run()
                    }
                }
                "startInnerWeb"->{
                    Log.e("mrwang","startInnerWeb")
                    // Any of url, title or referer may be null and is passed to WebViewActivity
                    // unchanged.
                    val webMap = call.argument<Map<String, String>>("webMap")
                    val url = webMap?.get("url")
                    val title = webMap?.get("title")
                    val referer = webMap?.get("referer")
                    WebViewActivity.startActivity(activity,title,referer,url)
                    result.success(true)
                }
                "alibcAuth" -> {
                    launch {
                        alibcLogin(result)
                    }
                }
                "requestStorePermission" -> {
                    // Replies with the integers 1 or 0 rather than a boolean. A denial also shows
                    // a toast.
                    PermissionUtils.permission(PermissionConstants.STORAGE)
                        .callback { isAllGranted, permissionsGranted, permissionsDeniedForever, permissionsDenied ->
                            if (isAllGranted) {
                                result.success(1)
                            } else {
                                showToast("权限被拒绝，请手动开启权限后才能使用客服")
                                result.success(0)
                            }
                        }.request()
                }

                "aliAuth" -> {
                    val map = call.argument<Map<String, Any>>("data")
                    LogUtils.dTag("mrwang", "aliAuth")
                    // Only a Boolean true counts as installed; a missing map, a missing key or a
                    // value such as the string "true" all trigger the toast.
                    if (map == null || map["aliPayInstalled"] != true) {
                        smShowToast("您未安装支付宝app")
                    }
                }
                "alibcIsBind" -> {
                    result.success(SP.alibcIsBind)
                    LogUtils.dTag("mrwang", "alibcIsBind")
                }
                "alibcCheckLogin" -> {
                    launch {
                        alibcCheckLogin(result)
                    }
                }
                "alibcAuthByKey" -> {
                    val appName = call.argument<String>("appName")
                    val appKey = call.argument<String>("appKey")
                    // Splitting "@drawable/icon_logo_sdh" on "/" leaves "icon_logo_sdh", the
                    // resource name getResId looks up in R.drawable.
                    val icon = "@drawable/icon_logo_sdh".split("/").lastOrNull()
                    val res = getResId(icon ?: "",R.drawable::class.java)
                    launch {
                        sendAuthByClientKey(this@FlutterHandler, res, appName, appKey, result)
                    }
                    LogUtils.dTag("mrwang", "alibcAuthByKey")
                }
                "alibcOpenUrl" -> {
                    launch {
                        openUrlAndReply(call, this@FlutterHandler, result)
                    }
                    LogUtils.dTag("mrwang", "alibcOpenUrl")
                }
                "getH5PayReferer" -> {
                    result.success(SP.h5PayReferer)
                }
                "sendEventH5"->{
                    // The whole arguments object is logged and sent as its toString text, whatever
                    // its shape.
                    LogUtils.eTag("sendEventH5",call.arguments.toString())
                    InitUtils.sendEvent(call.arguments.toString())
                    result.success(true)
                }
                "printAndroid"->{
                    LogUtils.eTag("printAndroid",call.arguments)
                    result.success(true)
                }
                "startSign"->{
                    activity.startActivity(Intent(activity,SignActivity::class.java))
                    result.success(true)
                }
                else -> result.notImplemented()
            }

        }

    }

    /**
     * Many channel branches close the hosting Flutter activity through this method.
     */
    fun finish() {
        activity.finish()
    }

    /**
     * The ad info is fetched on the IO dispatcher, and the caller resumes on its own dispatcher
     * with the result.
     */
    suspend fun showNewLotteryAd(sku: String): TDADUtils.AdInfoM = withContext(Dispatchers.IO) {
        newLotteryAdInfo()
    }

    /**
     * Runs loadSceneAd on the main scope, and loadSceneAd calls complete when it has a result.
     */
    private fun showSceneAd(scene: String?, complete: (Map<String, String>) -> Unit) {
        launch { loadSceneAd(scene, complete) }
    }

    private fun showAd(complete: (Map<String, String>) -> Unit) {
        launch { loadAd(complete) }
    }

    /**
     * For alertType 1, fresh info is always fetched; for alertType 0, it is fetched only when info
     * is null. A failed fetch (code not 0 or null data) returns m as first built. Example:
     * alertType 0, progress 3 of 3 and 6 of 6 draws returns at once with no dialog. alertType 1
     * with the same numbers shows lotteryResult, sets the has-alert flag and still returns m
     * unchanged. With progress 2 of 3, the scene is soonjackpot, and alertType 0 then replaces it
     * with stay.
     */
    suspend fun lotteryCodeOnFlutterAlert(alertType: Int): LotteryResultM {
        val m = LotteryResultM(null, 0)
        if (alertType == 1 || (alertType == 0 && info == null)) {
            val result = withContext(Dispatchers.IO) { lotteryInfo() }
            if (result.code == 0 && result.data != null) {
                BusHelper.lotteryProgress = result.data!!
                info = result.data!!
            } else {
                return m
            }
        }


        // These fallbacks (3 and 6 as maximums, 0 for counts) apply only if an info field is null.
        val max = info?.progressMax ?: 3
        val total = info?.todayRewardNum ?: 6
        val times = info?.lotteryNum ?: 0
        val progress = info?.progressBar ?: 0

        //强制验证时，进度和次数都已满，不展示
        if (alertType == 0 && progress >= max && times >= total) {
            return m
        }

        // Dialogs must be created on the main thread, hence the switch to Dispatchers.Main for
        // both variants.
        val type = if (alertType != 0) {
            withContext(Dispatchers.Main) {
                lotteryResult(
                    progress,
                    max,
                    times,
                    total,
                    this@FlutterHandler
                )
            }
        } else {
            withContext(Dispatchers.Main) {
                lotteryResultDefault(this@FlutterHandler)
            }
        }

        //展示过一次，直接return
        if (progress >= max && times >= total) {
            setHasAlert(true)
            return m
        }
        // A full progress bar with draws still remaining selects the jackpot scene; otherwise
        // soonjackpot is used.
        m.scene = when {
            progress >= max -> MyUser.adConfig?.scene?.jackpot
            else -> MyUser.adConfig?.scene?.soonjackpot
        }
        m.type = type
        if (alertType == 0) {
            m.scene = MyUser.adConfig?.scene?.stay
        }
        return m
    }

    /**
     * handleBackPress is suspending, so it runs in a main-scope coroutine and the channel reply
     * does not wait for it.
     */
    private fun onBackPress() {
        launch { handleBackPress() }
    }

    /**
     * Delivered on the main thread. SM_TIME_DOWN pushes the stored time to Dart only if a listener
     * is attached, and SM_CUSTOM_SERVICE_CLOSE closes the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun timeCount(event: EventEntity) {
        when (event.event) {
            "SM_TIME_DOWN" -> {
                eventSink?.success(SP.smTime)
            }
            "SM_CUSTOM_SERVICE_CLOSE" -> {
                finish()
            }
            else -> {}
        }
    }

    /**
     * The flag is cleared after the call, so repeated calls send "app_relaunch" only once per
     * reported payment launch.
     */
    fun pageRelaunch() {
        if (payHasLaunch) {
            methodChannel.invokeMethod("app_relaunch", null)
            payHasLaunch = false
        }
    }

    /**
     * Dart subscribing installs the sink that timeCount writes to.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    /**
     * Dropping the sink makes later pushes no-ops through the safe call.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
