/*
 * Robolectric tests of the home fragment against a local BackendServer. The fragment is hosted in
 * a plain FragmentActivity, its sections and goods are read from mDataList, and taps on its views
 * are checked against the strings a recording SaveMoneyFragmentCallback appends to calls. The
 * /home/goods route is wrapped so each tab request's tabId is recorded before the original handler
 * answers.
 */
package com.brararel.savemoney

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.brararel.savemoney.entity.SMHomeIconEntity
import com.draroria.backend.BackendServer
import com.draroria.earnmore.idleUntil
import com.draroria.earnmore.runMain
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lays a list out tall enough for all its items, so their views can be clicked. */
fun RecyclerView.laidOut() = apply {
    // Measuring at exactly 1080 by 5000 pixels fixes the size regardless of any parent. Every row
    // that fits is then bound, and findViewHolderForAdapterPosition returns it instead of null.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 5000)
}

/** Hosts a page the way SaveMoneyMainActivity does: added into a container of a FragmentActivity. */
fun <F : Fragment> hostPage(fragment: F): F {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    // The container gets id 1 so the transaction below can add into it.
    activity.setContentView(FrameLayout(activity).apply { id = 1 })
    // commitNow runs the transaction synchronously, so the fragment's view exists when this
    // returns.
    activity.supportFragmentManager.beginTransaction().add(1, fragment).commitNow()
    return fragment
}

@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    private lateinit var server: BackendServer
    private val calls = mutableListOf<String>()
    private val goodsRequests = mutableListOf<String?>()
    private var loginOk = false

    private val recorder = object : SaveMoneyFragmentCallback {
        override fun onSMHomeGoodsClick(id: String, maxBack: String) { calls += "goods $id $maxBack" }
        override fun onSMHomeIconClick(icon: SMHomeIconEntity.Icon?) { calls += "icon ${icon?.title}" }
        override fun onSMHomeSearchClick() { calls += "search" }
        override fun onSMHomeSearchToResult(search: String) { calls += "result $search" }
        override suspend fun onSMHomeSign() { calls += "sign" }
        override fun onSMHomeCashbackToOrder(id: String, money: String) { calls += "order $id $money" }
        // loginOk decides whether the home page's login gate passes, so one sign tap can be
        // refused and the next allowed.
        override suspend fun onSMHomeWechatLogin(): Boolean { calls += "login"; return loginOk }
        override fun onSMHomeGotoLivePage() { calls += "live" }
        override fun onSMHomeGotoMinePage() { calls += "mine" }
        override fun getAppNameEnAndDoSomeThing2(isSpecifiedNameEn: ((Boolean) -> Unit)?) { isSpecifiedNameEn?.invoke(false) }
        override suspend fun upgradeApp() { calls += "upgrade" }
    }

    @Before
    fun setUp() {
        server = BackendServer().start()
        Api.App.host = server.url
        // A fixed deviceId header ties the backend's per-device data to this test.
        ApiNet.instance.headersCallback = { mapOf("deviceId" to "home1") }
        // getValue throws if the server has no such route. The wrapper records tabId, then
        // delegates to the original handler.
        val goods = server.routes.getValue("/home/goods")
        server.routes["/home/goods"] = { call -> goodsRequests += call.param("tabId"); goods(call) }
    }

    @After
    fun tearDown() = server.stop()

    private fun showPage(): Pair<SaveMoneyFragment, RecyclerView> {
        val fragment = hostPage(SaveMoneyFragment().apply { callback = recorder })
        // Waits until the first goods row (type 6) is in the list.
        idleUntil { fragment.mDataList.any { it.itemType == 6 } }
        return fragment to fragment.requireView().findViewById<RecyclerView>(R.id.rcv_home).laidOut()
    }

    private fun click(list: RecyclerView, id: Int) = list.findViewById<View>(id).performClick()

    @Test
    fun homeShowsItsSectionsAndEachPartReachesTheCallback() {
        val (fragment, list) = showPage()
        // The four sections (types 1 to 4) come first, then three goods: the first as type 6 and
        // the rest as type 7.
        assertEquals(listOf(1, 2, 3, 4, 6, 7, 7), fragment.mDataList.map { it.itemType })
        assertEquals(listOf("g101", "g102", "g103"), fragment.mDataList.mapNotNull { it.goods?.id })
        // Adapter position 4 is the type 6 goods row; its tv_price, tv_back and tv_sales texts are
        // joined for one comparison.
        val big = list.findViewHolderForAdapterPosition(4)!!.itemView
        assertEquals("¥39.9 最高返¥5.2 已售2.5w+", listOf(R.id.tv_price, R.id.tv_back, R.id.tv_sales)
            .joinToString(" ") { big.findViewById<TextView>(it).text })

        click(list, R.id.tv_search)
        // Index 1 is the second hot word, which should give a search-to-result call.
        list.findViewById<LinearLayout>(R.id.ll_hot_words).getChildAt(1).performClick()
        // the banner shows its first icon
        ((list.findViewById<Banner<*, *>>(R.id.banner_home).viewPager2).getChildAt(0) as RecyclerView).getChildAt(0).performClick()
        // The icon grid is a nested list, so it is laid out on its own before its holders are
        // read.
        list.findViewById<RecyclerView>(R.id.rcv_icons).laidOut().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // signing needs the login first: a refused login signs nothing
        for (ok in listOf(false, true)) {
            loginOk = ok
            click(list, R.id.tv_sign)
            // Idling the main looper lets the suspend login and sign callbacks finish before the
            // next tap.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // tv_withdraw is expected to reach onSMHomeGotoMinePage, which records "mine".
        click(list, R.id.tv_withdraw)
        click(list, R.id.tv_live)
        // Position 5 is the second goods, g102.
        list.laidOut().findViewHolderForAdapterPosition(5)!!.itemView.performClick()
        // the page shown again does not check for an upgrade again
        fragment.parentFragmentManager.beginTransaction().hide(fragment).commitNow()
        fragment.parentFragmentManager.beginTransaction().show(fragment).commitNow()
        assertEquals(listOf("upgrade", "search", "result 洗衣液", "icon 新人专享", "icon 话费", "login", "login", "sign",
            "mine", "live", "goods g102 6"), calls)
    }

    @Test
    fun choosingATabReplacesOnlyTheGoodsAndTheCurrentTabIsNotReloaded() {
        val (fragment, list) = showPage()
        // The first four items are the sections, kept to check that a tab switch leaves them as
        // the same objects.
        val sections = fragment.mDataList.take(4)
        val tabs = list.findViewById<TabLayout>(R.id.tab_home)
        assertEquals(listOf("精选", "食品", "日用"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })

        // Tab 1 requests tabId 2; the first load had already asked for 1.
        tabs.getTabAt(1)!!.select()
        idleUntil { fragment.mDataList.any { it.goods?.id == "g201" } }
        assertEquals(listOf(6, 7), fragment.mDataList.drop(4).map { it.itemType })
        assertEquals(listOf("g201", "g202"), fragment.mDataList.mapNotNull { it.goods?.id })
        sections.forEachIndexed { i, it -> assertSame(it, fragment.mDataList[i]) }
        assertEquals(listOf("1", "2"), goodsRequests)

        // a tab whose id is already the current one is not requested again
        fragment.currentTabId = "3"
        tabs.getTabAt(2)!!.select()
        // Idling gives any request the chance to start, so an unchanged goodsRequests shows that
        // none was made.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("1", "2"), goodsRequests)
        assertEquals(listOf("g201", "g202"), fragment.mDataList.mapNotNull { it.goods?.id })
    }

    @Test
    fun aWaitingCashbackOrderIsHandedOnOnce() {
        val (fragment, _) = showPage()
        // a charge order this device placed waits as its cashback order
        val request = ApiNet.instance.createRequest("/charge/order/create", mapOf("offerId" to "c50", "phone" to "13800000000"), "post")
        val body = ApiNet.instance.mClient.newCall(request).execute().body()!!.string()
        val orderId = JsonParser.parseString(body).asJsonObject["data"].asJsonObject["orderId"].asString

        fragment.startCashbackHandlerCheck()
        // Two calls: the upgrade check from showing the page, and the handed-on order.
        idleUntil { calls.size == 2 }
        // Running the handler a second time must not hand the same order on again.
        runMain { fragment.mobileChargeBackHandler() }
        assertEquals(listOf("upgrade", "order $orderId 49"), calls)
    }
}
