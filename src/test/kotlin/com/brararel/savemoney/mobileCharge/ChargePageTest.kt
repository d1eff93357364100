/*
 * Drives the mobile-charge fragment under Robolectric against a local BackendServer, with a
 * recording callback in place of the host app. showPage attaches the recorder, lets a test act on
 * the fragment before it is hosted, then idles until the offer list holds three items. The small
 * helpers read the selection, the phone text and clicks from the laid-out view. Every callback
 * appends one string to calls, and the tests compare that log, offerRequests and the shown phone
 * with what each step should cause. bindPhone writes the stored phone state the page reads, so it
 * must run before showPage.
 */
package com.brararel.savemoney.mobileCharge

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.brararel.savemoney.R
import com.brararel.savemoney.hostPage
import com.brararel.savemoney.laidOut
import com.draroria.backend.BackendServer
import com.draroria.earnmore.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChargePageTest {
    private lateinit var server: BackendServer
    /**
     * Every callback in arrival order, compared as whole lists, so an extra or a missing call
     * fails the test.
     */
    private val calls = mutableListOf<String>()
    /**
     * Counts hits on /charge/offers; a rise means the page reloaded its offers.
     */
    private var offerRequests = 0
    /**
     * When true, loginAction binds PHONE before returning, so whatever the page does after a
     * successful login sees a bound phone.
     */
    private var loginOk = false
    private var payOk = false

    private val recorder = object : SMMobileChargeCallback {
        override suspend fun loginAction(): Boolean {
            calls += "login"
            if (loginOk) bindPhone(true)
            return loginOk
        }
        override fun startCouponSelect(type: Int?, price: Double?) { calls += "select $type $price" }
        override fun startCouponBuy() { calls += "buy" }
        override fun startCouponPage() { calls += "coupons" }
        override fun startChargeRecord() { calls += "record" }
        override fun startChargeBannerUrl(url: String) { calls += "banner $url" }
        // Logged as "pay <orderId> <cert>", which the first test splits on spaces to check each
        // cert against its own order id.
        override suspend fun payStart(orderId: String, cert: String): Boolean { calls += "pay $orderId $cert"; return payOk }
        override suspend fun payFailAction() { calls += "payFail" }
    }

    @Before
    fun setUp() {
        server = BackendServer().start()
        Api.App.host = server.url
        ApiNet.instance.headersCallback = { mapOf("deviceId" to "charge1") }
        // Wraps the server's own handler rather than replacing it; getValue throws if the route is
        // absent.
        val offers = server.routes.getValue("/charge/offers")
        server.routes["/charge/offers"] = { call -> offerRequests++; offers(call) }
    }

    @After
    fun tearDown() = server.stop()

    private fun bindPhone(bound: Boolean) {
        Api.SP.phoneBind = bound
        // Unbinding also clears the number, so the page falls back to its login prompt.
        Api.SP.phone = if (bound) PHONE else ""
    }

    private fun showPage(beforeShown: (SMMobileChargeFragment) -> Unit = {}): SMMobileChargeFragment {
        val fragment = SMMobileChargeFragment().apply { callback = recorder }
        // Runs before hostPage, so calls made here reach a fragment whose offers are not loaded
        // yet.
        beforeShown(fragment)
        hostPage(fragment)
        // The assertions index positions 0 to 2, so all three offers must be bound; idleUntil
        // fails after ten seconds if they never arrive.
        idleUntil { offers(fragment.requireView()).adapter!!.itemCount == 3 }
        return fragment
    }

    private fun offers(view: View) = view.findViewById<RecyclerView>(R.id.rcv_offers)

    /**
     * laidOut makes sure the rows exist before findViewHolderForAdapterPosition, whose !! fails
     * for an offer with no view holder.
     */
    private fun selected(view: View) = offers(view).laidOut().let { list -> (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.isSelected } }

    private fun phone(view: View) = view.findViewById<TextView>(R.id.tv_phone).text.toString()

    private fun click(view: View, id: Int) = view.findViewById<View>(id).performClick()

    @Test
    fun showsThePhoneChoosesAnOfferAndReportsAFailedPayment() {
        bindPhone(true)
        // the coupon page names an offer before the page has loaded them
        val fragment = showPage { it.outsideSelectCoupon("c100", "2") }
        val view = fragment.requireView()
        assertEquals(PHONE, phone(view))
        // Named before loading, offer c100 becomes the selected row once the list arrives: the
        // third one.
        assertEquals(listOf(false, false, true), selected(view))
        assertEquals("50元 售价49元", offers(view).findViewHolderForAdapterPosition(1)!!.itemView
            .let { "${it.findViewById<TextView>(R.id.tv_face).text} ${it.findViewById<TextView>(R.id.tv_price).text}" })

        offers(view).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // A tap moves the single selection to the tapped row.
        assertEquals(listOf(false, true, false), selected(view))
        fragment.outsideSelectCoupon("c30", "1")
        assertEquals(listOf(true, false, false), selected(view))

        // With payOk false the first order reaches payStart, fails and calls payFailAction; the
        // second, with payOk true, ends without payFail.
        click(view, R.id.tv_charge_order)
        idleUntil { "payFail" in calls }
        payOk = true
        click(view, R.id.tv_charge_order)
        idleUntil { calls.count { it.startsWith("pay ") } == 2 }
        // Lets the second payment's follow-up work finish before the banner and buy clicks are
        // logged.
        shadowOf(Looper.getMainLooper()).idle()
        click(view, R.id.iv_charge_banner)
        click(view, R.id.tv_coupon_buy)

        // Apart from payments, the log holds exactly one select, with type 1 and price 50.0, then
        // payFail, the banner URL and buy.
        assertEquals(listOf("select 1 50.0", "payFail", "banner https://h5.savemoney.example/charge/coupon.html", "buy"),
            calls.filterNot { it.startsWith("pay ") })
        val pays = calls.filter { it.startsWith("pay ") }.map { it.split(" ") }
        // Each cert is "cert_<orderId>_29.5": both orders carry the 29.5 amount while c30 is
        // selected.
        assertTrue(pays.all { it[2] == "cert_${it[1]}_29.5" })
        // Two orders never share an id, even for the same offer.
        assertTrue(pays[0][1] != pays[1][1])
    }

    @Test
    fun withoutAPhoneThePagePromptsLoginAndTheLoginThenHelpersNeedASuccessfulLogin() {
        bindPhone(false)
        val view = showPage().requireView()
        // Unbound, the phone line shows the login prompt text.
        assertEquals("请登录手机号", phone(view))
        // the server refuses an order without a phone: nothing is paid
        click(view, R.id.tv_charge_order)
        // Only a toast marks the refusal; calls stays empty, as the later log shows.
        idleUntil { ShadowToast.shownToastCount() == 1 }

        click(view, R.id.tv_phone)
        click(view, R.id.tv_coupon_page)
        click(view, R.id.tv_charge_record)
        shadowOf(Looper.getMainLooper()).idle()
        // Each of the three entries asks loginAction first; a failed login opens nothing and
        // reloads nothing, so offerRequests stays at the first load.
        assertEquals(listOf("login", "login", "login"), calls)
        assertEquals("请登录手机号", phone(view))
        assertEquals(1, offerRequests)

        loginOk = true
        click(view, R.id.tv_coupon_page)
        // A successful login binds the phone, reloads the offers and only then opens the coupon
        // page.
        idleUntil { offerRequests == 2 }
        assertEquals(PHONE, phone(view))
        click(view, R.id.tv_charge_record)
        idleUntil { offerRequests == 3 }
        // The record entry also goes through loginAction again and reloads the offers a third time
        // before startChargeRecord.
        assertEquals(listOf("login", "login", "login", "login", "coupons", "login", "record"), calls)
    }

    private companion object {
        const val PHONE = "13800000000"
    }
}
