/*
 * Runs the splash screen: it shows a launch image, installs a callback on ApiNet that builds
 * request headers, and then picks one of two paths. If the user accepted both consents, it runs
 * the full startup. Otherwise it sets up a new user. The full startup fetches the API host and
 * then starts parallel coroutines for ad config, switch config, ad SDK init, device check and
 * oaid. A background thread waits until those are done and posts gotoNext, which picks the next
 * screen. The isValid flag, cleared when the device check is refused, stops that last navigation.
 */
package com.draroria.earnmore.launch

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.draroria.earnmore.BuildConfig
import com.draroria.earnmore.MyApp
import com.draroria.earnmore.R
import com.draroria.earnmore.base.BaseActivity
import com.draroria.earnmore.dialog.NormalContentDialog
import com.draroria.earnmore.entity.LoginEntity
import com.draroria.earnmore.tdad.TDADUtils
import com.draroria.earnmore.utils.getAppStore
import com.draroria.earnmore.utils.getChannel
import com.draroria.earnmore.utils.getReChannel
import com.draroria.earnmore.utils.getResId
import com.draroria.earnmore.utils.opt
import com.draroria.earnmore.utils.InitUtils
import com.draroria.savemoney.SaveMoneyMainActivity
import com.draroria.store.StoreActivity
import com.brararel.alibaichuann.AlibaichuanUtils
import com.brararel.alibaichuann.AlibcInitEntity
import com.brararel.factorypush.FactoryPush
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.brararel.kwnet.BaseEntity
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * launch is called without a receiver, so BaseActivity supplies the coroutine scope that all the
 * jobs below run in.
 */
class LaunchActivity : BaseActivity() {
    private var systemDate: Long = System.currentTimeMillis()
    /**
     * True when both consents were already accepted at onCreate, meaning startGetHost ran instead
     * of initNewUser.
     */
    var isOld = false
    /**
     * Cleared only in checkNewDevice when againCheck returns false; the main-thread block posted
     * by startNext reads it before navigating.
     */
    private var isValid = true

    override fun getLayoutId(): Int {
        return R.layout.activity_launch
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    override fun onCreate() {
        // Taking the last "/" segment turns "@drawable/icon_launch_sdh" into "icon_launch_sdh",
        // which getResId then looks up among the R.drawable fields.
        val resName = "@drawable/icon_launch_sdh".split("/").lastOrNull()
        findViewById<ImageView>(R.id.iv_background).setImageResource(
             getResId(resName ?: "", R.drawable::class.java)
        )
        // If SaveMoneyMainActivity is already in the stack, all initialisation is skipped and the intent is
        // forwarded.
        if (ActivityUtils.isActivityExistsInStack(SaveMoneyMainActivity::class.java)) {
            gotoNextByIntent()
            return
        }
        val channel = getChannel()
        // The lambda reads Api.SP each time it is invoked, so values written later, such as
        // deviceId and token in checkNewDevice, appear in headers built after that write.
        ApiNet.instance.headersCallback = {
            linkedMapOf<String, String>().apply {
                put("deviceId", Api.SP.deviceId)
                put("platformId", "1")
                put("channelCode", getReChannel())
                // androidId is sent only when both consents are accepted; otherwise the key is
                // absent rather than empty.
                if (Api.SP.userAccept&&Api.SP.secAccept) {
                    put("androidId", DeviceUtils.getAndroidID())
                }
                put("appVersion", AppUtils.getAppVersionName())
                put("appStore", getAppStore())
                put("oaid", Api.SP.oaId)
                put("zt", Api.SP.token)
                put("packageName", "zdd7")
                put("ua", "${System.getProperty("http.agent")}")
                put("loginState", "${Api.SP.login}")
                put("model", Build.MODEL)
                put("brand", Build.BRAND)
                put("manufacturer", Build.MANUFACTURER)
                put("accountType", "${BuildConfig.accountType}")
            }
        }
        // Both consents give the full startup; otherwise storeSwitch is forced true and
        // initNewUser runs with the channel read above.
        if (Api.SP.secAccept&&Api.SP.userAccept) {
            isOld = true
            startGetHost()
        }else{
            isOld = false
            Api.SP.storeSwitch = true
            launch {
                initNewUser(channel)
            }
        }
    }


    /**
     * Host lookup runs on Dispatchers.Default; non-empty data becomes Api.App.host and continues
     * to startNext, while null or empty data opens a dialog whose retry calls this method again.
     */
    fun startGetHost() {
        log("获取host开始")
        Api.debug = false
        LogUtils.getConfig().setLogSwitch(false)
        launch {
            val base: BaseEntity<String> = withContext(Dispatchers.Default) {
                getHost()
            }
            if (!base.data.isNullOrEmpty()) {
                Api.App.host = base.data!!
                startNext()
            } else {
                showErrorDialog()
            }
        }
    }

    /**
     * Order matters: the ad config, switch config and ad SDK jobs are created first so their Jobs
     * can be passed to atSdkInit, which joins them. The alibc init is started without waiting, and
     * its result is only logged.
     */
    fun startNext(){
        launch {
            val result: AlibcInitEntity = AlibaichuanUtils.initUtils(MyApp.instance)
            LogUtils.e("alibc", result.isSuccess, result.code, result.message)
        }
        log("获取host结束")
        log("推送初始化开始-异步")
        FactoryPush.init(applicationContext) { }
        log("推送初始化结束-异步")
        val adConfig = getAdConfig()
        val switchConfig = getSwitchConfig()

        val adSdkInit = adSdkInit()
        val atSdkInitJob = atSdkInit(adConfig, adSdkInit, switchConfig)
        val checkNewDevice = checkNewDevice()
        val loadingOaid = getOaid()

        // Leave the splash only after the ad, device and oaid jobs have all finished
        Thread {
            // Polls every 100 ms on a plain thread. The config and ad SDK jobs are not listed
            // here, but atSdkInitJob joins them, so they are covered indirectly.
            while (!atSdkInitJob.isCompleted || !checkNewDevice.isCompleted || !loadingOaid.isCompleted) {
                Thread.sleep(100)
            }
            // Navigation is posted back to the main looper. checkNewDevice clears isValid before
            // its job completes, so a refused device is already marked when this loop exits.
            Handler(Looper.getMainLooper()).post {
                log("广告展示，deviceid，oaid获取完毕")
                if (isValid)
                    gotoNext()
            }
        }.start()
    }

    /**
     * Returns the Job so startNext can wait for loadOaid, which runs on Dispatchers.Default.
     */
    fun getOaid() = launch {
        log("oaid获取开始")
        withContext(Dispatchers.Default) {
            loadOaid()
        }
        log("oaid获取结束")
    }

    fun checkNewDevice() = launch{
        // A device id is loaded only when none is stored, so later launches reuse the saved value.
        if (Api.SP.deviceId.isEmpty()) {
            log("热云开始")
            val deviceId = withContext(Dispatchers.Default) {
                loadDeviceid()
            }
            // A null deviceId becomes an empty string in both candidates passed to opt.
            Api.SP.deviceId = opt("zdd7" == "ddk", deviceId ?: "", "zdd7_${deviceId ?: ""}")
            log("热云结束")
        }
        log("isNewDevice接口开始")
        // The device check runs on IO. umengInit follows it whether or not the device is valid.
        val value: BaseEntity<LoginEntity> = withContext(Dispatchers.IO) {
           isNewDevice()
        }
        log("isNewDevice接口结束")
        InitUtils.umengInit(this@LaunchActivity)
        // Each field is assigned with a default ("", 0L or false), so a missing field in the
        // response overwrites the stored value with that default instead of keeping it.
        if (value.data != null && value.data?.isValidDevice == true) {

            Api.SP.token = value.data?.token?:""
            Api.SP.phone = value.data?.phone?:""
            Api.SP.nickname = value.data?.nickName?:""
            Api.SP.userId = value.data?.userId?:0L
            Api.SP.headImg = value.data?.headImage?:""
            Api.SP.isNewDevice = value.data?.isNewDevice?:false
            Api.SP.reciveNewRed = value.data?.isReciveNewRed?:false
            Api.SP.isBind = value.data?.isBind?:false
            Api.SP.channel = value.data?.channelCode?:""
            Api.SP.phoneBind = value.data?.isBindPhone?:false
            Api.SP.alibcIsBind = value.data?.isBindTb?:false
            Api.SP.registerTime = value.data?.regTime?:""
            Api.SP.province = value.data?.province?:""
            Api.SP.city = value.data?.city?:""
            Api.SP.mobileSp = value.data?.sp?:""


        } else {
            var error =  "当前设备不可用，请检查设备或者稍后再试"
            // The server message replaces the default only when code is null or non-zero and msg
            // is non-empty. For example, code 0 with msg "x" keeps the default, while code 5 with
            // msg "x" shows "x".
            if ((value.code == null || value.code != 0) && !value.msg.isNullOrEmpty()) {
                error = value.msg!!
            }
            // againCheck runs on the main thread. A false result marks the launch invalid and
            // closes the activity before this job completes.
            val checkPassed = withContext(Dispatchers.Main) {
                againCheck(error)
            }
            if(!checkPassed){
                isValid = false
                finish()
            }
        }
    }

    /**
     * The three init calls run at once. Only the store-switch refresh waits for the config, switch
     * and ad SDK jobs. The refresh is skipped when storeSwitch is already true.
     */
    fun atSdkInit(configJob: Job, adInitJob: Job, switchJob: Job): Job {
        return launch{
            InitUtils.atSdkInit(this@LaunchActivity)
            TDADUtils.getInstance().appHasInit = true
            InitUtils.initKSSdk(this@LaunchActivity)
            withContext(Dispatchers.Default) {
                configJob.join()
                adInitJob.join()
                switchJob.join()
            }
            log("等待广告配置，开关获取，穿山甲初始化结束")
            if (!Api.SP.storeSwitch) {
                withContext(Dispatchers.Default) {
                    refreshStoreSwitch()
                }
            }
        }
    }

    /**
     * Shortcuts are created only after the switch config has loaded, because await suspends until
     * loadSwitchConfig returns.
     */
    fun getSwitchConfig() = launch{
        log("获取开关配置开始")
        val switchConfig = async(Dispatchers.Default){
            loadSwitchConfig()
        }
        switchConfig.await()
        InitUtils.createShortcuts(this@LaunchActivity)
        log("获取开关配置结束")
    }

    fun getAdConfig() = launch{
        log("获取广告配置开始")
        val adConfig = async(Dispatchers.Default) {
            loadAdConfig()
        }
        adConfig.await()
        log("获取广告配置结束")
    }

    /**
     * suspendCoroutine turns the callback into a suspension, and the callback value is discarded.
     * This job, and therefore atSdkInitJob and the polling thread, stays incomplete until the
     * callback fires.
     */
    fun adSdkInit() = launch{
        log("穿山甲广告初始化开始")
        withContext(Dispatchers.Default) {
            suspendCoroutine<Any?> { continuation ->
                InitUtils.adSdkInit(this@LaunchActivity, "YOUR_PANGLE_APP_ID", "新省点花") {
                    continuation.resume(it)
                }
            }
        }
        log("穿山甲广告初始化结束")
    }

    /**
     * The callback gets a boolean: true dismisses and retries the host lookup, false dismisses and
     * finishes the activity.
     */
    fun showErrorDialog(){
        val netErrorDialog = NormalContentDialog(this, "提醒", "抱歉，网络加载错误，请重试")
        netErrorDialog.setResultCallback {
            netErrorDialog.dismiss()
            if (it) {
                startGetHost()
            } else {
                finish()
            }
        }
        netErrorDialog.show()
    }


    private fun gotoNext() {
        // The stored launch ecpm is reported only for a new device with a non-zero value and a
        // non-empty id. The report is launched without waiting, so navigation proceeds at once.
        if (Api.SP.isNewDevice && Api.SP.launchEcpm != 0.0 && Api.SP.launchEcpmId.isNotEmpty()) {
            launch {
                reportLaunchEcpm()
            }
        }
        log("进入主页")
        jumpActivity()
    }


    private fun jumpActivity() {
        // Both switches are written before the coroutine below reads them, and its branches are
        // tested in order: store, store without rebate, rebate, then the login check followed by
        // forwarding the intent.
        Api.SP.rebateSwitch = true
        Api.SP.storeSwitch = false
        launch {
            if (Api.SP.storeSwitch && "zdd7" != "zdd4" && "zdd7" != "zdd5" && "zdd7" != "zdd6" && "zdd7" != "zdd7") {
                val intent = Intent(this@LaunchActivity, StoreActivity::class.java)
                startActivity(intent)
                finish()
            } else if (Api.SP.storeSwitch && !Api.SP.rebateSwitch) {
                val intent = Intent(this@LaunchActivity, StoreActivity::class.java)
                startActivity(intent)
                finish()
            } else if (Api.SP.rebateSwitch) {
                val intent = Intent(this@LaunchActivity, SaveMoneyMainActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                // The login check runs only for a known device that is bound but not logged in.
                // After it, the intent is forwarded as usual.
                if (!Api.SP.isNewDevice) {
                    if (Api.SP.isBind && !Api.SP.login) {
                        withContext(Dispatchers.Main) {
                            checkLoginState()
                        }

                    }
                }
                gotoNextByIntent()
            }
        }
    }

    private fun gotoNextByIntent() {
        // Each of the three branches waits 500 ms, opens SaveMoneyMainActivity and finishes this
        // activity. They differ only in which extras are copied: just shortcut_name here, all
        // extras next, and none in the last branch, where extras are null.
        if (intent.hasExtra("shortcut_name")) {//点击快捷方式
            val bundle = Bundle()
            intent.getStringExtra("shortcut_name")?.let { bundle.putString("shortcut_name", it) }
            launch {
                delay(500)
                Intent(this@LaunchActivity, SaveMoneyMainActivity::class.java).apply {
                    putExtras(bundle)
                    startActivity(this)
                    finish()
                    // SaveMoneyMainActivity is the only activity that survives this call, so back
                    // navigation cannot return to earlier screens.
                    ActivityUtils.finishOtherActivities(SaveMoneyMainActivity::class.java)
                }
            }
        } else if (intent.extras != null) {
            // Every extra key and value is logged under FactoryPush.TAG before being copied.
            intent.extras?.keySet()?.forEach {
                LogUtils.e(FactoryPush.TAG, it, intent.extras?.get(it))
            }
            launch {
                delay(500)
                val bundle = intent.extras
                Intent(this@LaunchActivity, SaveMoneyMainActivity::class.java).apply {
                    if (bundle != null) {
                        putExtras(bundle)
                    }
                    startActivity(this)
                    finish()
                    ActivityUtils.finishOtherActivities(SaveMoneyMainActivity::class.java)
                }
            }

        } else {
            launch {
                delay(500)
                val bundle = intent.extras
                Intent(this@LaunchActivity, SaveMoneyMainActivity::class.java).apply {
                    if (bundle != null) {
                        putExtras(bundle)
                    }
                    startActivity(this)
                    finish()
                    ActivityUtils.finishOtherActivities(SaveMoneyMainActivity::class.java)
                }
            }

        }
    }

    /**
     * The body is empty, so every log call in this class has no effect.
     */
    fun log(text:String){}
}
