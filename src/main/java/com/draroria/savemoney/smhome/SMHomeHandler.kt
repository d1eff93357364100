/*
 * Connects the save-money screens' callback interfaces to the app's navigation, login, sign-in and
 * withdraw flows. One handler is built with the host Activity and the SaveMoneyMainActivity, and
 * it implements four callback interfaces. Most methods log an event through InitUtils.sendEvent
 * and then open a Flutter, WebView or external page. Work that must wait for a login, a dialog or
 * a network reply runs in coroutines launched on the handler's own MainScope. Login and bind flags
 * are read from and written to Api.SP, so a flag set by one flow changes how later login-gated
 * calls behave.
 */
package com.draroria.savemoney.smhome

import android.app.Activity
import android.content.Context
import com.blankj.utilcode.util.ActivityUtils
import com.google.gson.reflect.TypeToken
import com.draroria.earnmore.dialog.LoginDialog
import com.draroria.earnmore.entity.Sign7ListEntity
import com.draroria.earnmore.flutter.FlutterMainActivity
import com.draroria.earnmore.flutter.FlutterTransparentActivity
import com.draroria.earnmore.nativeWeb.WebViewActivity
import com.draroria.earnmore.tab.HomeFragment
import com.draroria.earnmore.utils.BusHelper
import com.draroria.earnmore.utils.InitUtils
import com.draroria.earnmore.utils.MyUser
import com.draroria.earnmore.utils.checkVersion
import com.draroria.earnmore.utils.opt
import com.draroria.earnmore.utils.showToast
import com.draroria.earnmore.utils.signAction
import com.draroria.earnmore.utils.startOutWeb
import com.draroria.savemoney.LoginUtils
import com.draroria.savemoney.PayUtils
import com.draroria.savemoney.SaveMoneyMainActivity
import com.brararel.kwnet.Api
import com.brararel.kwnet.BaseEntity
import com.brararel.savemoney.SaveMoneyFragment
import com.brararel.savemoney.SaveMoneyFragmentCallback
import com.brararel.savemoney.entity.SMHomeIconEntity
import com.brararel.savemoney.entity.SMWithdrawInfoEntity
import com.brararel.savemoney.equity.EquityFragmentCallback
import com.brararel.savemoney.mine.SMMineFragmentCallback
import com.brararel.savemoney.mobileCharge.SMMobileChargeCallback
import com.brararel.savemoney.utils.smShowToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Implements the callbacks by delegation to MainScope, so a bare launch here starts on the main
 * dispatcher. Those coroutines stay tied to this object's scope and not to any fragment's
 * lifecycle.
 */
class SMHomeHandler(val context: Activity, val saveMoneyMainActivity: SaveMoneyMainActivity) : SaveMoneyFragmentCallback,
    SMMineFragmentCallback,
    SMMobileChargeCallback, EquityFragmentCallback, CoroutineScope by MainScope() {

    override fun onSMHomeGoodsClick(id: String, maxBack: String) {
        InitUtils.sendEvent("shangpin_click", mapOf("goodsId" to id))
        FlutterMainActivity.startGoodsDetails(context, id, maxBack)
    }

    override fun onSMHomeIconClick(icon: SMHomeIconEntity.Icon?) {
        InitUtils.sendEvent("icon_click", mapOf("iconTitle" to icon?.title))
        // Runs in a coroutine because the login gate suspends until LoginUtils.start returns.
        launch {
            // Login is required only when the icon sets loginFlag to 1 and the phone is not yet
            // bound. A failed or cancelled login ends the click with no navigation.
            if (icon?.loginFlag == 1 && !Api.SP.isPhoneBind) {
                if (!LoginUtils.start(context)) return@launch
            }
            // The referer is saved to Api.SP before routing, so it is kept even when the
            // external-browser branch is taken.
            icon?.referer?.let { Api.SP.h5PayReferer = it }
            // A null icon or a null skipType counts as 0, which opens an in-app page. Type 1 opens
            // an external browser, and any other value does nothing. A null icon reaches startWeb
            // with an empty title and an empty url.
            when (icon?.skipType ?: 0) {
                // isNullOrEmpty sends an empty referer to the Flutter page. gotoWeb below checks
                // only for null, so it sends an empty referer to WebViewActivity.
                0 -> if (icon?.referer.isNullOrEmpty()) {
                    FlutterMainActivity.startWeb(context, icon?.title ?: "", icon?.skipUrl ?: "")
                } else {
                    WebViewActivity.startActivity(saveMoneyMainActivity, icon?.title, icon?.referer, icon?.skipUrl)
                }

                1 -> startOutWeb(context, icon?.skipUrl)
            }
        }
    }

    override fun onSMHomeSearchClick() {
        FlutterMainActivity.startGoodsSearch(context)
    }

    override fun onSMHomeSearchToResult(search: String) {
        FlutterMainActivity.startGoodsSearchResult(context, search)
    }

    override suspend fun onSMHomeSign() {
        if (Api.SP.storeSwitch && "zdd7".run { this == "zdd4" || this == "zdd5" || this == "zdd6" }) return
        // The network call runs on IO and the result comes back to the caller's context. That lets
        // signAction run where the caller started.
        val result = withContext(Dispatchers.Default) {
            val type = object : TypeToken<BaseEntity<Sign7ListEntity>>() {}.type
            withContext(Dispatchers.IO) {
                Api.suspendGet<Sign7ListEntity>("/sign/info", type = type)
            }
        }
        // Any non-zero response code ends the method silently, with no toast and no retry.
        if (result.code != 0) return
        // Only the first entry whose toReceiveState is 0 is used. If the list is null or has no
        // such entry, nothing is signed.
        val canSign = result.data?.signList?.firstOrNull {
            it.toReceiveState == 0
        } ?: return
        signAction(canSign, MyUser.adConfig?.scene?.sign, null, null, false, true)
    }

    override fun onSMHomeCashbackToOrder(id: String, money: String) {
        launch {
            // When a FlutterMainActivity is on top, it is finished first. The 300 ms pause comes
            // before the order page opens in mode 4, so the old page is not left under the new
            // one.
            if (ActivityUtils.getTopActivity() is FlutterMainActivity) {
                ActivityUtils.getTopActivity()?.finish()
                delay(300)
            }
            FlutterMainActivity.startMyOrder(context, id, money, 4)
        }
    }

    override suspend fun onSMHomeWechatLogin(): Boolean {
        // Both bind and login must already be true to skip the dialog. Otherwise the dialog is
        // shown on the main thread.
        return if (Api.SP.isBind && Api.SP.login) true
        else withContext(Dispatchers.Main) {

            // The caller stays suspended until the dialog's result callback fires. A success also
            // sets the login and bind flags, so the next call returns true at once.
            suspendCoroutine { cont ->
                LoginDialog(context).run {
                    setResultCallback {
                        if (it) {
                            Api.SP.login = true
                            Api.SP.bind = true
                            cont.resume(true)
                        } else {
                            cont.resume(false)
                        }
                    }
                    show()
                }
            }
        }
    }

    override fun onSMHomeGotoLivePage() {
        saveMoneyMainActivity.gotoIndex("直播")
    }

    override fun onSMHomeGotoMinePage() {
        saveMoneyMainActivity.gotoIndex("我的")
    }

    override fun getAppNameEnAndDoSomeThing2(isSpecifiedNameEn: ((Boolean) -> Unit)?) {
        "zdd7".run {
            isSpecifiedNameEn?.invoke(this == "zdd4" || this == "zdd5" || this == "zdd6")
        }
    }

    override suspend fun upgradeApp() {
        checkVersion()
    }

    override fun WXLogin(complete: ((Boolean) -> Unit)?) {
        loginWX(complete)
    }

    override fun phoneLogin(complete: ((Boolean) -> Unit)?) {
        launch {
            // The login result comes from LoginUtils.start and is passed to complete. complete
            // then runs on the main dispatcher of this scope.
            val result = LoginUtils.start(saveMoneyMainActivity)
            complete?.invoke(result)
        }
    }

    override fun gotoMyOrder() {
        InitUtils.sendEvent("my_dingdan_click")
        // A bound phone opens the orders page at once. Otherwise the page opens only if phoneLogin
        // reports success.
        if (Api.SP.isPhoneBind) {
            FlutterMainActivity.startMyOrder(context, null, null)
        } else {
            phoneLogin {
                it.takeIf { it }?.run { FlutterMainActivity.startMyOrder(context, null, null) }
            }
        }
    }

    override fun gotoCharge() {
        InitUtils.sendEvent("my_huafei_click")
        FlutterMainActivity.startMobileCharge(context)
    }

    override fun gotoWithdraw(selectedItem: SMWithdrawInfoEntity.Item, isChargeWithdraw: Boolean, complete: (() -> Unit)?) {
        InitUtils.sendEvent("my_lijitixian_click")
        // Picks between the two withdraw flows. Both flows run the same login and item checks and
        // differ only in which ad is shown first.
        if (isChargeWithdraw) {
            withdrawChargeAction(selectedItem, complete)
        } else {
            withdrawAction(selectedItem, complete)
        }
    }

    override fun gotoCustomerService() {
        InitUtils.sendEvent("my_kefu_click")
        FlutterTransparentActivity.startCustomerService(context)
    }

    override fun withdrawRule() {
        FlutterMainActivity.startWeb(
            context,
            "提现规则",
            "https://h5.appsite.example/caishenka/agreement/hlg/wdrule.html?money=200"
        )
    }

    override fun withdrawRecord() {
        InitUtils.sendEvent("my_tixianjilu_click")
        FlutterMainActivity.startWithdrawRecord(context)
    }

    override fun setting() {
        FlutterMainActivity.startSmSettings(context)
    }

    override fun getAppNameEnAndDoSomeThing(isSpecifiedNameEn: ((Boolean) -> Unit)?) {
        "zdd7".run {
            isSpecifiedNameEn?.invoke(this == "zdd4" || this == "zdd5" || this == "zdd6")
        }
    }

    override fun gotoFeedback() {
        FlutterMainActivity.startWeb(saveMoneyMainActivity, "意见反馈",
            opt(false, "https://th5.appsite.example/caishenka/app/sdh/#/fb/feedback"
                , "https://ph5.appsite.example/caishenka/app/sdh/#/fb/feedback"))
    }

    override fun gotoFlutterWithdraw() {
        FlutterMainActivity.startWithdrawPage(saveMoneyMainActivity)
    }

    /**
     * Reports the bind state after any login attempt, not the value LoginUtils.start returned. A
     * user who is already bound gets true without a login.
     */
    fun loginWX(complete: ((Boolean) -> Unit)?) {
        launch {
            if (!Api.SP.isPhoneBind) {
                withContext(Dispatchers.Default) {
                    LoginUtils.start(saveMoneyMainActivity)
                }
            }
            complete?.invoke(Api.SP.isPhoneBind)
        }
    }

    /** complete is called when the steps end, on every path. */
    private fun withdrawAction(item: SMWithdrawInfoEntity.Item?, complete: (() -> Unit)? = null) = launch {
        // The withdraw ad runs before the login check, so the user sees it even if the withdraw is
        // then refused.
        if (Api.SP.withdrawCashAdSwitch) {
            withContext(Dispatchers.Main) { withdrawCashAd() }
        }

        // Turns the callback-based loginWX into a suspending call. A true result also sets the
        // login and bind flags in Api.SP.
        val isLogin = suspendCoroutine {
            loginWX { result ->
                if (result) {
                    Api.SP.login = true
                    Api.SP.bind = true
                    it.resume(true)
                } else {
                    it.resume(false)
                }
            }
        }


        // The checks run in a fixed order: login first, then that an item was chosen, then the
        // item's disableReason. The first check that fails shows its toast and ends the coroutine.
        if (!isLogin) {
            showToast("提现需要进行登录")
            return@launch
        }

        if (item == null) {
            showToast("请选择提现类型")
            return@launch
        }

        if (item.disableReason != null) {
            showToast(item.disableReason ?: "")
            return@launch
        }

        smShowToast("您的申请已收到，请等待我们的审核，谢谢。")
    }.apply { invokeOnCompletion { complete?.invoke() } }

    /**
     * Mirrors withdrawAction step for step. The only difference is that withdrawChargeCashAd is
     * shown first when the withdraw ad switch is on.
     */
    private fun withdrawChargeAction(item: SMWithdrawInfoEntity.Item?, complete: (() -> Unit)? = null) = launch {
        if (Api.SP.withdrawCashAdSwitch) {
            withContext(Dispatchers.Main) { withdrawChargeCashAd() }
        }

        val isLogin = suspendCoroutine {
            loginWX { result ->
                if (result) {
                    Api.SP.login = true
                    Api.SP.bind = true
                    it.resume(true)
                } else {
                    it.resume(false)
                }
            }
        }

        if (!isLogin) {
            showToast("提现需要进行登录")
            return@launch
        }

        if (item == null) {
            showToast("请选择提现类型")
            return@launch
        }

        if (item.disableReason != null) {
            showToast(item.disableReason ?: "")
            return@launch
        }

        smShowToast("您的申请已收到，请等待我们的审核，谢谢。")
    }.apply { invokeOnCompletion { complete?.invoke() } }

    private fun withdrawSuccessNext(amount: Double?, successType: Int) = launch {
        // isWithdrawNow decides on the main thread whether the ad follow-up runs. A false result
        // ends the coroutine here.
        val showAd = withContext(Dispatchers.Main) {
            isWithdrawNow(amount, successType)
        }
        if (!showAd) return@launch
        // Switches to tab 0 and waits 300 ms before searching for the fragment. Without the wait,
        // the HomeFragment may not yet be in the fragment list, and the ad would be skipped with
        // no error.
        BusHelper.showFragmentByIndex(0)
        delay(300)
        // Only the first HomeFragment found is used. If none is attached, openWithdrawComeAd is
        // not called.
        saveMoneyMainActivity.supportFragmentManager.fragments.firstOrNull { it is HomeFragment }
            ?.let { it as HomeFragment }?.openWithdrawComeAd()
    }

    override suspend fun loginAction(): Boolean {
        // Login starts from whatever activity is on top, not from the handler's own activity.
        return LoginUtils.start(ActivityUtils.getTopActivity())
    }

    override suspend fun payStart(orderId: String, cert: String): Boolean {
        return PayUtils.startPay(context, orderId, cert)
    }

    override fun startChargeRecord() {
        FlutterMainActivity.startMyOrder(context, null, null, 1)
    }

    override fun startCouponPage() {
        FlutterMainActivity.startMobileCharge(context)
    }

    override fun startCouponBuy() {
        FlutterMainActivity.startWeb(
            context,
            "卷包购买",
            opt(false,
                "https://th5.paysite.example/caishenka/activity/#/pages/recharge/index",
                "https://ph5.paysite.example/caishenka/activity/#/pages/recharge/index")
        )
    }

    override fun startChargeBannerUrl(url: String) {
        FlutterMainActivity.startWeb(
            context,
            "券包购买",
            opt(false,
                "https://th5.paysite.example/caishenka/activity/#/pages/recharge/index",
                url
            )
        )
    }

    override suspend fun payFailAction() {
        // Every attached SaveMoneyFragment gets mobileChargeBackHandler. If none is attached,
        // nothing happens.
        saveMoneyMainActivity.supportFragmentManager.fragments.forEach {
            if (it is SaveMoneyFragment) {
                it.mobileChargeBackHandler()
            }
        }
    }

    override fun startCouponSelect(type: Int?, price: Double?) {
        FlutterTransparentActivity.startCouponSelect(context, type, price)
    }

    override fun gotoSearch(searchText: String?) {
        FlutterTransparentActivity.startSDHSearch(context, searchText ?: "")
    }

    override fun gotoSDHDirectCharge(
        context: Context,
        goodsClassifyConfigId: Int,
        goodsClassifyName: String,
        goodsClassifyImage: String
    ) {
        FlutterTransparentActivity.startSDHDirectCharge(
            context,
            goodsClassifyConfigId,
            goodsClassifyName,
            goodsClassifyImage
        )
    }

    override fun gotoSDHCouponGatherDetailPage(context: Context, exchangeClassifyId: Int, productId: Int) {
        FlutterTransparentActivity.startSDHCouponGatherDetailPage(context, exchangeClassifyId, productId)
    }

    override suspend fun gotoPhoneBind(): Boolean {
        return LoginUtils.start(saveMoneyMainActivity)
    }

    override fun gotoWeb(webMap: Map<String, String>, isInner: Boolean) {
        if (isInner) {
            // A missing referer opens the Flutter page, and a missing url falls back to
            // about:blank. When a referer is present, WebViewActivity gets the raw map values,
            // which may be null.
            if (webMap["referer"] == null) {
                FlutterMainActivity.startWeb(context, webMap["title"] ?: "", webMap["url"] ?: "about:blank")
            } else {
                WebViewActivity.startActivity(saveMoneyMainActivity, webMap["title"], webMap["referer"], webMap["url"])
            }
        } else {
            // Any value of isInner other than true sends the url to an external browser. A missing
            // url is passed through as null.
            startOutWeb(context, webMap["url"])
        }
    }
}
