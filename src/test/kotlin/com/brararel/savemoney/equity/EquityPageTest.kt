/*
 * Robolectric tests of the equity page against a local BackendServer. The fragment is added into a
 * FragmentActivity's content view, and each test starts with an unbound phone. Taps are routed
 * through a recording EquityFragmentCallback, and click pops the oldest recorded call so each
 * route is checked right after its own tap. settle advances the main looper's clock in 20 ms steps
 * while polling, so delayed posts and backend answers can land. Location permissions are granted
 * up front, and one test names the city through a shadow Geocoder.
 */
package com.brararel.savemoney.equity

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.brararel.savemoney.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.draroria.backend.BackendServer
import com.draroria.earnmore.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Answers every reverse look-up with Hangzhou. */
@Implements(Geocoder::class)
class HangzhouGeocoder {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.CHINA).apply { locality = "杭州市" })
}

@RunWith(RobolectricTestRunner::class)
class EquityPageTest {
    private lateinit var server: BackendServer
    private lateinit var controller: ActivityController<FragmentActivity>
    private val calls = mutableListOf<String>()
    private var bindResult = false
    private val recorder = object : EquityFragmentCallback {
        // Records "bind" and returns bindResult, which is never set to true, so the phone stays
        // unbound unless a test sets Api.SP.phoneBind itself.
        override suspend fun gotoPhoneBind(): Boolean = bindResult.also { calls += "bind" }
        override fun gotoSDHDirectCharge(context: Context, goodsClassifyConfigId: Int, goodsClassifyName: String, goodsClassifyImage: String) {
            calls += "charge $goodsClassifyConfigId $goodsClassifyName"
        }
        override fun gotoSDHCouponGatherDetailPage(context: Context, exchangeClassifyId: Int, productId: Int) {
            calls += "coupon $exchangeClassifyId $productId"
        }
        override fun gotoSearch(searchText: String?) { calls += "search $searchText" }
        override fun gotoWeb(webMap: Map<String, String>, isInner: Boolean) {
            // Keeps only the url's last path segment, followed by the title and the isInner flag.
            calls += "web ${webMap["url"]?.substringAfterLast('/')} ${webMap["title"]} $isInner"
        }
    }

    @Before
    fun start() {
        server = BackendServer().start()
        Api.App.host = server.url
        ApiNet.instance.headersCallback = { mapOf("deviceId" to "d1") }
        // Starting unbound routes some taps to gotoPhoneBind.
        Api.SP.phoneBind = false
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        server.stop()
    }

    /** Hosts the page the way SaveMoneyMainActivity does and waits until its goods are laid out. */
    private fun open(): View {
        controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val fragment = EquityFragment().apply { callback = recorder }
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Rows in rvGoodsTitleContent mean the page's requests have been answered and bound.
        settle { fragment.baseView.findViewById<RecyclerView>(R.id.rvGoodsTitleContent).childCount > 0 }
        return fragment.baseView
    }

    /**
     * idleFor advances the looper clock by 20 ms on each poll, running delayed posts that a plain
     * idle() would leave queued.
     */
    private fun settle(done: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    private fun View.list(id: Int) = findViewById<RecyclerView>(id)
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun click(view: View, expected: String) {
        view.performClick()
        settle { calls.isNotEmpty() }
        // removeAt(0) takes the oldest call, so a wrong route fails here, and an extra one is left
        // in calls.
        assertEquals(expected, calls.removeAt(0))
    }

    @Test
    @Config(shadows = [HangzhouGeocoder::class])
    fun showsTheSectionsDropsTheEmptyTitleAndLocatesTheCity() {
        val locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // An enabled GPS provider with a last known location lets the page locate without a live
        // fix; the shadow Geocoder then turns that location into the city name.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.27; longitude = 120.15; time = 1 })
        val page = open()

        assertEquals(3, page.list(R.id.rvSearch).adapter!!.itemCount)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.rlBanner).visibility)
        assertEquals(2, page.findViewById<ViewPager2>(R.id.vpBanner).adapter!!.itemCount)
        assertEquals(2, page.list(R.id.rvBannerPointer).adapter!!.itemCount)
        assertEquals(3, page.list(R.id.rvIcon).adapter!!.itemCount)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.cvAdsense).visibility)
        // 美食外卖 has no goods: its title goes, the other two stay with their sections.
        val titles = page.list(R.id.rvGoodsTitle)
        assertEquals(listOf("话费充值", "影音会员"), (0 until titles.adapter!!.itemCount).map {
            titles.row(it).findViewById<TextView>(R.id.tvGoodTitle).text.toString()
        })
        assertEquals(2, page.list(R.id.rvGoodsTitleContent).adapter!!.itemCount)
        // The behavior found the top layout: the goods start below it, and a title tap folds it away.
        val top = page.findViewById<View>(R.id.equityTopLayout)
        val bottom = page.findViewById<View>(R.id.equityBottomContentLayout)
        assertEquals(top.height, bottom.top)
        titles.row(1).findViewById<View>(R.id.cvGoodTitle).performClick()
        // Folded means both views are translated by minus the top height: with a 300 px top
        // layout, both translationY values end at -300.
        settle { bottom.translationY == -top.height.toFloat() && top.translationY == bottom.translationY }
        // The city text comes from HangzhouGeocoder's reverse look-up.
        settle { page.findViewById<TextView>(R.id.tvLocate).text == "杭州市" }
    }

    @Test
    fun routesEachClickAndShowsADashWithoutAnAddress() {
        val page = open()
        settle { page.findViewById<TextView>(R.id.tvLocate).text == "-" }

        // A ViewPager2's first child is its internal RecyclerView, whose row 0 is the first banner
        // page.
        val banner = page.findViewById<ViewPager2>(R.id.vpBanner).getChildAt(0) as RecyclerView
        // Each expected string follows the gotoWeb recorder: last url segment, title and isInner.
        click(banner.row(0).findViewById(R.id.ivBanner), "web vip.html 视频会员特惠 true")
        click(page.list(R.id.rvIcon).row(1).findViewById(R.id.llIcon), "web music.html 音乐会员 false")
        click(page.list(R.id.rvAdsense).row(0).findViewById(R.id.ivAdsense), "web oil.html 加油卡充值 false")
        click(page.list(R.id.rvSearch).row(1).findViewById(R.id.tvHotKey), "search 话费")
        // Tapping the search bar itself passes a null search text.
        click(page.findViewById(R.id.searchLayout), "search null")
        // An icon without a url is a login prompt for an unbound phone.
        click(page.list(R.id.rvIcon).row(2).findViewById(R.id.llIcon), "bind")

        // goods(section, position) reaches a row in the nested rvContentItems list of one section.
        fun goods(section: Int, position: Int) =
            page.list(R.id.rvGoodsTitleContent).row(section).findViewById<RecyclerView>(R.id.rvContentItems).row(position)
        click(goods(0, 0), "bind")
        // With the phone bound, the same goods opens the direct charge with its classify id and
        // name.
        Api.SP.phoneBind = true
        click(goods(0, 0), "charge 101 话费直充")
        click(goods(0, 1), "coupon 1 102")
        click(goods(1, 0), "web tx.html 腾讯视频 false")
        click(goods(1, 1), "web qq.html QQ音乐 true")
        // A bound phone with no url goes nowhere.
        page.list(R.id.rvIcon).row(2).findViewById<View>(R.id.llIcon).performClick()
        // settle { true } runs one 20 ms step, enough for a call to be recorded if the tap
        // produced one.
        settle { true }
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun aReloadKeepsTheShownListsUntilItsAnswersAreIn() {
        val page = open()
        val fragment = controller.get().supportFragmentManager.fragments.single() as EquityFragment
        val titles = page.list(R.id.rvGoodsTitle).adapter as BaseQuickAdapter<*, *>
        val shown = titles.data.toList()
        // Launched on MainScope, refreshData starts when the main looper idles; the sleep gives
        // the backend time to answer off the main thread.
        MainScope().launch { fragment.refreshData() }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        // the user scrolls the goods while the answers are on their way
        page.list(R.id.rvGoodsTitleContent).scrollBy(0, 40)
        // The titles still hold the same objects: a reload does not clear the shown lists while it
        // waits.
        assertEquals(shown, titles.data)
        // New title objects show the answers were applied; the content still has two sections
        // afterwards.
        settle { titles.data[0] !== shown[0] }
        assertEquals(2, page.list(R.id.rvGoodsTitleContent).adapter!!.itemCount)
    }
}
