/*
 * Opens each Flutter page through the start helpers of FlutterMainActivity and
 * FlutterTransparentActivity and plays the Dart side of the method and event channels against it,
 * using the FlutterChannelTest helpers. Each test first sets Api.SP and the backend state, sends
 * calls with ask or call, and answers any dialog in the act block. It then checks the replies, the
 * recorded events, started intents, finishing flags, toasts and server records. Some checks depend
 * on order: the pay reply comes before its event, a tick needs a listener, and a repeated cashback
 * claim is refused only after one has succeeded.
 */
package com.draroria.earnmore.flutter

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface.*
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.adnet.sdk.AdNet
import com.alibaba.alibclogin.AlibcLogin
import com.baichuan.nb_trade.callback.AlibcTradeInitCallback
import com.baichuan.nb_trade.core.AlibcTradeSDK
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.UtilsTransActivity
import com.brararel.alibaichuann.AlibaichuanUtils
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.brararel.savemoney.R
import com.draroria.earnmore.MyApp
import com.draroria.earnmore.activity.SignActivity
import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.entity.LotteryInfoEntity
import com.draroria.earnmore.idleUntil
import com.draroria.earnmore.nativeWeb.WebViewActivity
import com.draroria.earnmore.runMain
import com.draroria.earnmore.utils.BusHelper
import com.draroria.earnmore.utils.MyUser
import com.draroria.earnmore.utils.getResId
import com.draroria.savemoney.SaveMoneyMainActivity
import com.google.gson.JsonParser
import com.umeng.analytics.Analytics
import io.flutter.plugin.common.EventChannel
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** J16 to J29: the Flutter pages opened by their start helpers, driven from their Dart side. */
@RunWith(RobolectricTestRunner::class)
class FlutterJobsTest : FlutterChannelTest() {
    /**
     * One pass of the main looper, for calls whose reply or toast should already have landed.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun settings() = open { FlutterMainActivity.startSettings(it) }

    /** M(ain) or T(ransparent), then the route decoded once. */
    private fun route(start: (Activity) -> Unit) = open(start).activity.let { "${it.javaClass.simpleName[7]}${Uri.decode(it.initialRoute)}" }

    /** J16, J20, J29 */
    @Test fun routesRelaunchPayResultAndTicks() {
        Api.SP.storeSwitch = false
        // After format each %% becomes %; the three %s are the title, a host suffix and the page
        // name.
        val agreement = "M/page/normalWeb?title=%s&url=https%%3A%%2F%%2Fagreement%s.example%%2Fcaishenka%%2Fagreement%%2Fhlg%%2F%s.html"
        // Decoding once shows each value's own encoding: "a&b=c" appears as "a%26b%3Dc" and "a b"
        // as "a+b"; a null id becomes "null", while a null money becomes empty.
        assertEquals(listOf("M/page/withdraw_record", "M/smSettings", "M/lotteryDetail?id=null", "M/goodsDetails?id=a%26b%3Dc&commisionAmount=1.5",
            "M/goodsSearchResult?search=a+b", "M/myOrderParent?id=5&money=&index=0",
            "M/page/normalWeb?title=标题&url=https%3A%2F%2Fx%2F%3Fa%3D1%26b%3D2",
            agreement.format("用户服务协议", "", "user"), agreement.format("隐私协议", "", "privacy")),
            with(FlutterMainActivity) { listOf(route { startWithdrawRecord(it) }, route { startSmSettings(it) },
                route { startLtGoodsDetail(it, null) },
                route { startGoodsDetails(it, "a&b=c", "1.5") }, route { startGoodsSearchResult(it, "a b") },
                route { startMyOrder(it, "5", null) }, route { startWeb(it, "标题", "https://x/?a=1&b=2") },
                route { startWebAgreement(it, false) }, route { startWebAgreement(it, true) }) })
        Api.SP.storeSwitch = true
        // With storeSwitch on, the privacy page uses the "-mirror" host suffix.
        assertEquals(agreement.format("隐私协议", "-mirror", "privacy"), route { FlutterMainActivity.startWebAgreement(it, true) })
        BusHelper.lotteryProgress = LotteryInfoEntity(1, 3, 0, 6)
        Api.App.lotteryHasAdd = false
        route { FlutterMainActivity.startWeb(it, "瓜分奖池", "u") }
        // Opening the web page with this title sets lotteryHasAdd and clears the cached lottery
        // progress.
        assertTrue(Api.App.lotteryHasAdd && BusHelper.lotteryProgress == null)
        // A null orderId is left empty, while a null coupon type is written as "null".
        assertEquals(listOf("T/payPage?orderId=&payCert=c%3D1%26d", "T/couponSelect?type=null&price=9.9", "T/customCall",
            "T/sdhSearchPage?searchText=", "T/directChargeDetailPage?goodsClassifyConfigId=1&goodsClassifyName=n&goodsClassifyImage=i",
            "T/couponGatherDetailPage?exchangeClassifyId=2&productId=3"),
            with(FlutterTransparentActivity) { listOf(route { startPay(it, null, "c=1&d") }, route { startCouponSelect(it, null, 9.9) },
                route { startCustomerService(it) }, route { startSDHSearch(it) },
                route { startSDHDirectCharge(it, 1, "n", "i") }, route { startSDHCouponGatherDetailPage(it, 2, 3) }) })

        // app_relaunch once per payHasLaunch
        val page = open { FlutterMainActivity.startMobileCharge(it) }
        val toDart = mutableListOf<String>()
        // Records every method the app sends to Dart on the method channel.
        page.dart.setDartHandler(METHODS) { call, _ -> toDart += call.method }
        page.controller.pause().resume()
        assertEquals(true, page.ask("payHasLaunch"))
        // The resume before payHasLaunch sends nothing; after it, two resumes send app_relaunch
        // only once.
        page.controller.pause().resume().pause().resume()
        assertEquals(listOf("app_relaunch"), toDart)

        // payFinished replies, then posts PAY_RESULT
        val pay = open { FlutterTransparentActivity.startPay(it, "o1", "c") }
        // Overriding success writes the reply straight into events, so both entries share one list
        // and their order is checked; no idling is needed, as both happen during callFromDart.
        pay.dart.callFromDart(METHODS, "payFinished", null, object : Reply() {
            override fun success(result: Any?) { events += EventEntity("reply", result) }
        })
        assertEquals(listOf("reply", EventEntity.PAY_RESULT), events.map { it.event })
        assertTrue(pay.activity.isFinishing)

        // ticks reach a listening Dart side only
        val service = open { FlutterTransparentActivity.startCustomerService(it) }
        val ticks = mutableListOf<Any?>()
        service.dart.listenFromDart(EVENTS, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { ticks += event }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
        // 42 reaches the listener; the cancel right after it means 41 is never delivered.
        for (time in listOf(42, 41)) {
            Api.SP.smTime = time
            EventBus.getDefault().post(EventEntity(EventEntity.SM_TIME_DOWN, time))
            service.dart.cancelFromDart(EVENTS, null)
        }
        assertEquals(listOf(42), ticks)
        assertFalse(service.activity.isFinishing)
        EventBus.getDefault().post(EventEntity(EventEntity.SM_CUSTOM_SERVICE_CLOSE))
        // SM_CUSTOM_SERVICE_CLOSE finishes the customer-service page.
        assertTrue(service.activity.isFinishing)
    }

    /** J17, and an unknown method */
    @Test fun infoQueries() {
        with(Api.SP) {
            nickname = "n"; headImg = "h"; phone = "p"; registerTime = "t"; deviceId = "d1"; phoneBind = true
            login = true; videoSwitch = false; h5PayReferer = "r"; alibcIsBind = true; isDirectionalPush = true
        }
        val page = settings()
        // Booleans come back in two forms: isLogin and getVideoSwitch answer 1 or 0, the rest true
        // or false; userInfo, getUserInfoZS, appInfo and getHeader answer JSON strings.
        assertEquals(listOf(1, "YOUR_CUSTOM_ID", "zdd7_official", """{"nickname":"n","headImage":"h"}""", false,
            """{"phone":"p","registerTime":"t","deviceId":"d1"}""", """{"deviceId":"d1"}""", """{"deviceId":"d1"}""",
            true, 1, 0, "r", true, true),
            listOf("isDebug", "customId", "CHANNEL", "userInfo", "getIsZdd6", "getUserInfoZS", "appInfo", "getHeader",
                "isPhoneBind", "isLogin", "getVideoSwitch", "getH5PayReferer", "alibcIsBind", "isDirectionalPush").map { page.ask(it) })
        Api.SP.login = false
        Api.SP.videoSwitch = true
        ApiNet.instance.headersCallback = null
        // switchDirectionalPush answers true and flips the flag, which then reads false.
        assertEquals(true, page.ask("switchDirectionalPush"))
        // Without a headers callback getHeader answers the string "null"; an unknown method
        // answers notImplemented.
        assertEquals(listOf(0, 1, "null", false, "notImplemented"),
            listOf("isLogin", "getVideoSwitch", "getHeader", "isDirectionalPush", "noSuchMethod").map { page.ask(it) })
    }

    /** J18 */
    @Test fun sessionAndBackPress() {
        Api.SP.login = true
        var page = settings()
        // logout clears login, starts SaveMoneyMainActivity and finishes both the page and its
        // host.
        assertEquals(true, page.ask("logout"))
        assertEquals(SaveMoneyMainActivity::class.java.name, started()?.component?.className)
        assertFalse(Api.SP.login)
        assertTrue(page.activity.isFinishing && page.host.isFinishing)
        for (method in listOf("logoutZS", "cancellation", "exit")) {
            Api.SP.login = true; Api.SP.bind = true; Api.SP.phoneBind = true
            page = settings()
            assertEquals(true, page.ask(method))
            assertTrue(page.activity.isFinishing && page.host.isFinishing && started() == null)
            // The method name is the assert message; exit keeps login, and only cancellation also
            // clears bind and phone bind.
            assertEquals(method, listOf(method != "exit", method == "cancellation", method == "cancellation"),
                listOf(!Api.SP.login, !Api.SP.bind, !Api.SP.isPhoneBind))
        }
        page = settings()
        assertEquals(true, page.ask("finished"))
        // finished closes the page but leaves the host running.
        assertTrue(page.activity.isFinishing && !page.host.isFinishing)

        // no lottery info (no device): the page closes
        MyUser.adConfig = null
        // With the headers callback cleared, requests carry no device id.
        ApiNet.instance.headersCallback = null
        page = settings()
        assertEquals(true, page.ask("onBackPress"))
        idleUntil { page.activity.isFinishing }
        // draws left: the alert asks; staying keeps the page
        ApiNet.instance.headersCallback = { mapOf("deviceId" to "d1") }
        page = settings()
        // press answers the alert while the onBackPress call waits for its reply.
        page.ask("onBackPress") { press(BUTTON_POSITIVE) }
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertFalse(page.activity.isFinishing)
        // all drawn: the cached info still asks; a new page closes at once
        server.catalogue.getAsJsonObject("lottery").addProperty("todayRewardNum", 0)
        // Changes only the server: no draws today and 30 coins for d1, while the open page keeps
        // what it loaded before.
        server.devices.getValue("d1").coins = 30
        page.ask("onBackPress") { press(BUTTON_NEGATIVE) }
        idleUntil { page.activity.isFinishing }
        // Counting the dialogs shown so far lets the next check prove the new page showed none.
        val shown = ShadowDialog.getShownDialogs().size
        page = settings()
        page.ask("onBackPress")
        idleUntil { page.activity.isFinishing }
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    /** J19, J22: request makes the order whose cashback is claimed. */
    @Test fun requestAndCashback() {
        val page = open { FlutterMainActivity.startMyOrder(it, null, null) }
        // Replies are JSON strings; data picks the payload under "data".
        fun data(answer: Any?) = JsonParser.parseString(answer as String).asJsonObject["data"]
        // request forwards path, method and data to the backend and answers with its body; tab 2
        // holds goods g201 and g202.
        val goods = page.ask("request", mapOf("url" to "/home/goods", "method" to "get", "data" to mapOf("tabId" to "2")))
        assertEquals(listOf("g201", "g202"), data(goods).asJsonArray.map { it.asJsonObject["id"].asString })
        val order = page.ask("request", mapOf("url" to "/charge/order/create", "method" to "post",
            "data" to mapOf("offerId" to "c30", "phone" to "13900000000")))
        // The order made here is the one the cashback claims below refer to.
        val orderId = data(order).asJsonObject["orderId"].asString
        assertTrue(orderId in server.orders)
        // An unknown path answers a string starting with "error -1 404".
        assertTrue((page.ask("request", mapOf("url" to "/no/such")) as String).startsWith("error -1 404"))

        val claim = mapOf("id" to orderId, "money" to "1.5")
        // Cancelling the dialog gives false without any ad.
        assertEquals(false, page.ask("handlerCashback", claim) { tap(R.id.btnDialogCancel) })
        AdNet.completeAds = false
        assertEquals(false, page.ask("handlerCashback", claim) { tap(R.id.btnDialogOk) })
        // With completeAds false the ad counts as unfinished, giving false and a toast.
        assertEquals("未观看完整广告，无法获取奖励，请稍后重试", toast())
        AdNet.completeAds = true
        assertEquals(true, page.ask("handlerCashback", claim) { tap(R.id.btnDialogOk) })
        assertEquals("领取成功", toast())
        // A finished ad claims the reward, and the server records the order as rewarded.
        assertTrue(orderId in server.rewardedOrders)
        assertEquals(false, page.ask("handlerCashback", claim) { tap(R.id.btnDialogOk) })
        // A second claim for the same order is refused with a toast.
        assertEquals("奖励已领取", toast())
        // handlerCashbackCheck answers with the dialog choice: ok gives true, cancel gives false.
        assertEquals(true, page.ask("handlerCashbackCheck", claim) { tap(R.id.btnDialogOk) })
        assertEquals(false, page.ask("handlerCashbackCheck", claim) { tap(R.id.btnDialogCancel) })
    }

    /** J21 */
    @Test fun navigation() {
        var page = open { FlutterMainActivity.startWithdrawRecord(it) }
        assertEquals(true, page.ask("gotoWithdraw"))
        // gotoWithdraw posts FRAGMENT_BY_TITLE with the tab title and closes the page.
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf<Any>("提现"), events(EventEntity.FRAGMENT_BY_TITLE))
        assertTrue(page.activity.isFinishing)
        page = open { FlutterMainActivity.startMobileCharge(it) }
        assertEquals(true, page.ask("gotoChargePage", mapOf("id" to "c100", "rechargeType" to "2")))
        // gotoChargePage posts COUPON_SELECT with a two-item list, id first, then closes the page.
        assertEquals(listOf(arrayListOf("c100", "2")), events(EventEntity.COUPON_SELECT))
        assertTrue(page.activity.isFinishing)

        page = settings()
        assertEquals(true, page.ask("startInnerWeb", mapOf("webMap" to mapOf("url" to "u", "title" to "t", "referer" to "r"))))
        val web = started()
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        // The extras use the keys WebViewActivity defines, read here in title, referer, url order.
        assertEquals(listOf("t", "r", "u"),
            with(WebViewActivity) { listOf(targetTitle, targetReferer, targetUrl) }.map(web::getStringExtra))
        assertEquals(true, page.ask("startOuterWeb", mapOf("url" to "https://o")))
        // startOuterWeb opens the URL with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://o", started().let { it.action to it.dataString })
        // no url: nothing to open when bound (true); else the sign-in: false when refused, true once bound
        Api.SP.phoneBind = true
        val bound = page.call("startOuterWeb", emptyMap<String, Any>())
        idle()
        // idle runs the reply and any launch; a null from started() shows that nothing was opened.
        assertNull(started())
        Api.SP.phoneBind = false
        val refused = page.call("startOuterWeb", emptyMap<String, Any>())
        press(BUTTON_NEGATIVE)
        assertEquals("请登录后再尝试", toast())
        // Both replies are read only now, after the refusal's toast, in the order the calls were
        // made.
        assertEquals(listOf(true, false), bound.all + refused.all)
        assertEquals(true, page.ask("startOuterWeb", emptyMap<String, Any>()) { press(BUTTON_POSITIVE) })
        // The accepted sign-in leaves the phone bound in Api.SP.
        assertTrue(Api.SP.isPhoneBind)
        assertEquals(true, page.ask("startSign"))
        // startSign opens SignActivity.
        assertEquals(SignActivity::class.java.name, started()?.component?.className)
    }

    /** J23, J24 */
    @Test fun adsAndDialogs() {
        val page = settings()
        AdNet.completeAds = true
        val scene = page.ask("showSceneAD", mapOf("scene" to "s_pay")) as Map<*, *>
        // A finished scene ad answers its show id, which contains the scene name, and the ecpm as
        // a string.
        assertTrue(scene["showId"].toString().contains("_s_pay_"))
        assertEquals(AdNet.ecpm.toString(), scene["ecpm"])
        assertTrue((page.ask("showAD") as Map<*, *>)["showId"].toString().startsWith("YOUR_REWARD_VIDEO_ID_"))
        AdNet.completeAds = false
        // An unfinished ad answers an empty map for both kinds.
        assertEquals(listOf(emptyMap<String, String>(), emptyMap()), listOf(page.ask("showSceneAD", mapOf("scene" to "s")), page.ask("showAD")))
        AdNet.completeAds = true

        // Each dialog method answers with the pressed button: negative gives false, positive gives
        // true.
        assertEquals(false, page.ask("showCouponsDialog6Time") { press(BUTTON_NEGATIVE) })
        assertEquals(true, page.ask("showCouponsDialog") { press(BUTTON_POSITIVE) })
        assertEquals(false, page.ask("toLogin") { press(BUTTON_NEGATIVE) })
    }

    /** J25: bind; unbind cancelled, accepted, then refused by the server (no phone left). */
    @Test fun phoneBindAndUnbind() {
        var page = open { FlutterMainActivity.startSmSettings(it) }
        assertEquals(true, page.ask("mobileBind") { press(BUTTON_POSITIVE) })
        // Binding sets the phone flag both in Api.SP and on the server's device.
        assertTrue(Api.SP.isPhoneBind && server.devices.getValue("d1").phoneBind)
        // The neutral button cancels the unbind and keeps the phone.
        assertEquals(false, page.ask("mobileUnbind") { press(BUTTON_NEUTRAL) })
        assertTrue(Api.SP.isPhoneBind)
        assertEquals(true, page.ask("mobileUnbind") { press(BUTTON_POSITIVE) })
        assertFalse(Api.SP.isPhoneBind || server.devices.getValue("d1").phoneBind)
        assertTrue(page.activity.isFinishing)
        // An accepted unbind posts one LOGOUT event and closes the page.
        assertEquals(1, events("LOGOUT").size)
        page = open { FlutterMainActivity.startSmSettings(it) }
        // With no phone left on the server, the unbind is refused: false, and the page stays open.
        assertEquals(false, page.ask("mobileUnbind") { press(BUTTON_POSITIVE) })
        assertFalse(page.activity.isFinishing)
    }

    /** J26, J27 */
    @Test fun analyticsLogAndPermissions() {
        val page = settings()
        val sent = Analytics.events.size
        assertEquals(true, page.ask("sendUMContact", mapOf("event" to "um_e", "data" to mapOf("k" to "v"))))
        // A call without an event name still answers true but records nothing, as the two recorded
        // events show.
        assertEquals(true, page.ask("sendUMContact", mapOf("data" to mapOf("k" to "v"))))
        assertEquals(true, page.ask("sendEventH5", "h5_e"))
        // sendEventH5 records its name with null data.
        assertEquals(listOf("um_e" to mapOf("k" to "v"), "h5_e" to null), Analytics.events.drop(sent).map { it.name to it.data })
        LogUtils.getConfig().setLogSwitch(true) // a launch turns the log off
        assertEquals(true, page.ask("printAndroid", "hello dart"))
        assertTrue(ShadowLog.getLogsForTag("printAndroid").any { "hello dart" in it.msg })

        app.grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // Granted storage permission answers 1.
        assertEquals(1, page.ask("requestStorePermission"))
        app.denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        assertEquals(0, page.ask("requestStorePermission") {
            // The permission request runs in a UtilsTransActivity, built from the started intent
            // and answered with -1 (PERMISSION_DENIED) for each requested permission.
            val asking = Robolectric.buildActivity(UtilsTransActivity::class.java, started()).setup().get()
            val wanted = shadowOf(asking).lastRequestedPermission.requestedPermissions
            asking.onRequestPermissionsResult(1, wanted, IntArray(wanted.size) { -1 })
        })
        // A denial answers 0 and explains it in a toast.
        assertEquals("权限被拒绝，请手动开启权限后才能使用客服", toast())

        val toasts = ShadowToast.shownToastCount()
        page.call("aliAuth", mapOf("data" to mapOf("aliPayInstalled" to true)))
        idle()
        // With the app reported installed no toast appears; reported missing, a toast says so.
        assertEquals(toasts, ShadowToast.shownToastCount())
        page.call("aliAuth", mapOf("data" to mapOf("aliPayInstalled" to false)))
        assertEquals("您未安装支付宝app", toast())
    }

    /** Signed out, SDK not initialised, as at the start. */
    private fun resetTaobao() {
        // logout suspends, so it runs through runMain on the main dispatcher.
        if (AlibcLogin.getInstance().isLogin) runMain { AlibaichuanUtils.logout() }
        AlibcTradeSDK.asyncInit(null, emptyMap(), object : AlibcTradeInitCallback {
            override fun onSuccess() {}
            override fun onFailure(code: Int, msg: String?) {}
        })
    }

    /** J28 */
    @Test fun taobao() {
        resetTaobao()
        val page = open { FlutterMainActivity.startGoodsSearch(it) }
        // Before initUtils the auth call fails with a toast and the login check answers false.
        assertEquals(false, page.ask("alibcAuth"))
        assertEquals("SDK未初始化", toast())
        assertEquals(false, page.ask("alibcCheckLogin"))
        runMain { AlibaichuanUtils.initUtils(MyApp.instance) }
        // After initUtils both answer true.
        assertEquals(true, page.ask("alibcAuth"))
        assertEquals(true, page.ask("alibcCheckLogin"))
        // the logo is found by name
        assertNotEquals(0, getResId("icon_logo_sdh", com.draroria.earnmore.R.drawable::class.java))
        // With an app key the answer is a token naming that key; without one it is null.
        assertTrue((page.ask("alibcAuthByKey", mapOf("appName" to "省点花", "appKey" to "k1")) as String).startsWith("token_k1_"))
        assertNull(page.ask("alibcAuthByKey", mapOf("appName" to "省点花")))
        assertEquals(true, page.ask("alibcOpenUrl", mapOf("url" to "https://t/1")))
        assertEquals(false, page.ask("alibcOpenUrl", mapOf("url" to "tb://1")))
        assertEquals("无效的链接: tb://1", toast())
        // Reset again so later tests start signed out.
        resetTaobao()
    }
}
