/*
 * Drives SaveMoneyMainActivity after a full launch against a local BackendServer. It covers tab
 * selection and the login gate on 我的, EventBus events that move tabs and refresh fragments, the
 * countdown and push check, and the withdraw and sign paths of smHomeHandler. Each test gets a
 * fresh EventBus and server, and after each test closeMains runs before server.stop, so no
 * activity or backend carries over. Routes opened by a test are read through routes(), which drops
 * intents without a route extra and decodes the rest.
 */
package com.draroria.savemoney

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.brararel.savemoney.entity.SMWithdrawInfoEntity
import com.brararel.savemoney.mobileCharge.SMMobileChargeFragment
import com.draroria.backend.BackendServer
import com.draroria.earnmore.EventRecorder
import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.closeMains
import com.draroria.earnmore.freshEventBus
import com.draroria.earnmore.idleFor
import com.draroria.earnmore.idleUntil
import com.draroria.earnmore.latestToastText
import com.draroria.earnmore.launchToMain
import com.draroria.earnmore.runMain
import com.draroria.earnmore.startedIntents
import com.draroria.earnmore.tab.HomeFragment
import com.draroria.earnmore.tab.QuestionFragment
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class MainScreenTest {
    private val server = BackendServer().start()

    @Before
    fun bus() = freshEventBus()

    @After
    fun stop() {
        closeMains()
        server.stop()
    }

    /**
     * After selecting, it idles for 300 ms so the tab's fragment or route is in place before the
     * caller asserts.
     */
    private fun SaveMoneyMainActivity.select(index: Int) {
        mTabLayout.getTabAt(index)!!.select()
        idleFor(300)
    }

    /**
     * The dialog is awaited first because it appears only after the tab tap or call that needs a
     * login. accept picks the positive button.
     */
    private fun answerPhoneLogin(accept: Boolean) {
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(if (accept) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        idleFor(300)
    }

    /**
     * Each route is decoded once, so the url parameter inside it stays encoded, as the expected
     * value at the blind-box tab shows.
     */
    private fun routes() = startedIntents().mapNotNull { it.getStringExtra("route") }.map { Uri.decode(it) }

    @Test
    fun tabsTheBlindBoxPageAndTheMineLoginGate() {
        val main = launchToMain(server)
        assertEquals(listOf("首页", "赚钱", "送话费", "抽手机", "尊享特权", "我的"), main.tabList.map { it.text })
        // a new device lands on 送话费
        assertEquals(2, main.currentIndex)
        // Throws away the intents from the launch, so routes() only sees what follows.
        startedIntents()

        // the renamed blind-box tab opens its configured page and the selection stays where it was
        main.select(3)
        assertEquals(listOf("/page/normalWeb?title=抽手机&url=https%3A%2F%2Fh5.savemoney.example%2Fmagic%2Fphone"), routes())
        assertEquals(2, main.mTabLayout.selectedTabPosition)

        // 我的 needs a bound phone: a refused login goes back, a given one shows the page
        main.select(5)
        answerPhoneLogin(false)
        // A refused login puts both currentIndex and the visible tab back on the previous tab, 2.
        assertEquals(2, main.currentIndex)
        assertEquals(2, main.mTabLayout.selectedTabPosition)
        main.select(5)
        answerPhoneLogin(true)
        assertEquals(5, main.currentIndex)
        assertTrue(Api.SP.isPhoneBind)
        main.select(0)
        assertEquals(0, main.currentIndex)
    }

    @Test
    fun eventsMoveTheTabsAndRefreshThePages() {
        val main = launchToMain(server)
        val bus = EventBus.getDefault()
        // LOGOUT moves the screen to tab 0.
        bus.post(EventEntity(EventEntity.LOGOUT))
        idleFor(200)
        assertEquals(0, main.currentIndex)

        // With a phone stored and bound, LOGIN makes the charge fragment show that number.
        Api.SP.phone = "13900139000"
        Api.SP.phoneBind = true
        bus.post(EventEntity(EventEntity.LOGIN))
        val charge = main.fragmentList.filterIsInstance<SMMobileChargeFragment>().single()
        assertEquals("13900139000", charge.requireView().findViewById<TextView>(com.brararel.savemoney.R.id.tv_phone).text.toString())

        // 提现 resolves by title to tab 5, and index 0 then moves back directly.
        bus.post(EventEntity(EventEntity.FRAGMENT_BY_TITLE, "提现"))
        idleFor(200)
        assertEquals(5, main.currentIndex)
        bus.post(EventEntity(EventEntity.FRAGMENT_BY_INDEX, 0))
        idleFor(200)
        assertEquals(0, main.currentIndex)

        // COUPON_SELECT switches to the charge tab, 2, and selects offer c50. single() also
        // requires that exactly one row is selected.
        bus.post(EventEntity(EventEntity.COUPON_SELECT, arrayListOf("c50", "1")))
        idleFor(300)
        assertEquals(2, main.currentIndex)
        val offers = charge.requireView().findViewById<RecyclerView>(com.brararel.savemoney.R.id.rcv_offers)
        val chosen = (0 until offers.childCount).map { offers.getChildAt(it) }.single { it.isSelected }
        assertEquals("50元", chosen.findViewById<TextView>(com.brararel.savemoney.R.id.tv_face).text.toString())

        // without the location permission the equity page cannot locate; GET_LOCATION locates once it is given
        main.select(4)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        bus.post(EventEntity(EventEntity.GET_LOCATION))
        val locate = main.findViewById<TextView>(com.brararel.savemoney.R.id.tvLocate)
        idleUntil { locate.text == "-" }

        // back in front, a cashback order waiting for the device opens the order page (type 4)
        ApiNet.instance.mClient.newCall(
            ApiNet.instance.createRequest("/charge/order/create", mapOf("offerId" to "c30", "phone" to Api.SP.phone), "post")
        ).execute().close()
        val orderId = server.orders.single()
        startedIntents()
        bus.post(EventEntity(EventEntity.APP_RELAUNCH))
        var opened = emptyList<String>()
        // opened keeps the routes seen inside the loop, because each call collects the intents and
        // a later call would not return them again.
        idleUntil { opened = routes(); opened.isNotEmpty() }
        assertEquals(listOf("/myOrderParent?id=$orderId&money=29.5&index=4"), opened)
    }

    @Test
    fun countdownPushCheckAndTheEarnPage() {
        // With smTime at 0 the countdown wraps to 86399, that is 24 × 3600 − 1 seconds.
        Api.SP.smTime = 0
        // The recorder is registered before the launch, so the very first tick is captured.
        val ticks = EventRecorder().register()
        val main = launchToMain(server)
        // the countdown wraps from 0 to a day and each tick is synced
        val first = ticks.events.first { it.event == EventEntity.SM_TIME_DOWN }.value as Int
        assertEquals(86399, first)
        // This waits until the stored time has dropped by at least one second, then idles so the
        // matching event can be recorded.
        idleUntil { Api.SP.smTime <= first - 1 }
        idleFor(100)
        assertTrue(ticks.events.any { it.event == EventEntity.SM_TIME_DOWN && it.value == first - 1 })
        // Unregistering stops ticks from piling up in the recorder for the rest of the test.
        EventBus.getDefault().unregister(ticks)
        // the push registered at launch passes the check and is started
        assertTrue(main.getSharedPreferences("vendorpush", Context.MODE_PRIVATE).getBoolean("on", false))

        // 赚钱 shows the content page and loads it again each time it is shown
        main.select(1)
        val home = main.fragmentList[1] as HomeFragment
        // The first view is kept. Getting a different instance after switching away and back
        // proves the page was built again.
        val firstView = home.mKsContentPage!!.getFragment().requireView()
        main.select(0)
        main.select(1)
        assertNotSame(firstView, home.mKsContentPage!!.getFragment().requireView())

        // without a push registration the check tells why; with the subject switch 赚钱 is the question page
        main.getSharedPreferences("vendorpush", Context.MODE_PRIVATE).edit().clear().commit()
        Api.SP.subjectSwitch = true
        // Built directly, without the launch, this activity reads the cleared push preferences and
        // the subject switch.
        val bare = Robolectric.buildActivity(SaveMoneyMainActivity::class.java).setup()
        idleFor(300)
        assertEquals("推送未注册", latestToastText())
        assertTrue(bare.get().fragmentList[1] is QuestionFragment)
        // This drives the extra activity through pause, stop and destroy so it does not stay
        // resumed after the test.
        bare.pause().stop().destroy()
    }

    @Test
    fun withdrawAndSignThroughTheHandler() {
        val main = launchToMain(server)
        val handler = main.smHomeHandler
        Api.SP.withdrawCashAdSwitch = true
        // Without a bound phone, withdrawing first asks for a login, and refusing it ends with the
        // toast below.
        handler.gotoWithdraw(SMWithdrawInfoEntity.Item(null), false) {}
        answerPhoneLogin(false)
        assertEquals("提现需要进行登录", latestToastText())

        Api.SP.phoneBind = true
        // An item that carries a message shows that message as the toast. An item with null goes
        // on to the request and its confirmation toast.
        handler.gotoWithdraw(SMWithdrawInfoEntity.Item("余额不足"), true) {}
        idleUntil { latestToastText() == "余额不足" }
        handler.gotoWithdraw(SMWithdrawInfoEntity.Item(null), false) {}
        idleUntil { latestToastText() == "您的申请已收到，请等待我们的审核，谢谢。" }

        // signing from home signs the first open day
        runMain { handler.onSMHomeSign() }
        // values.single() also requires that the launch registered exactly one device, whose first
        // day is now signed.
        assertEquals(1, server.devices.values.single().signedDays)
    }
}
