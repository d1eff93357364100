/*
 * Robolectric tests of the mine page against a local BackendServer on a fixed 360 by 640 dp
 * screen. open sets the device id in both Api.SP and the request header, adds the fragment, and
 * calls initData itself. It then waits for the money figure and the five menu rows. The Api.SP
 * state chosen before open decides which profile the page shows. click idles the main looper, then
 * returns and clears the recorded calls.
 */
package com.brararel.savemoney.mine

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.brararel.kwnet.Api
import com.brararel.kwnet.ApiNet
import com.brararel.savemoney.R
import com.brararel.savemoney.entity.SMWithdrawInfoEntity
import com.draroria.backend.BackendServer
import com.draroria.earnmore.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class MinePageTest {
    private lateinit var server: BackendServer
    private lateinit var controller: ActivityController<FragmentActivity>
    private val calls = mutableListOf<String>()
    private val recorder = object : SMMineFragmentCallback {
        // Only the callbacks these tests expect to reach record a name; the rest stay empty.
        override fun WXLogin(complete: ((Boolean) -> Unit)?) { calls += "wx" }
        override fun getAppNameEnAndDoSomeThing(isSpecifiedNameEn: ((Boolean) -> Unit)?) {}
        override fun gotoWithdraw(selectedItem: SMWithdrawInfoEntity.Item, isChargeWithdraw: Boolean, complete: (() -> Unit)?) {}
        override fun phoneLogin(complete: ((Boolean) -> Unit)?) { calls += "login" }
        override fun gotoCharge() { calls += "charge" }
        override fun setting() { calls += "setting" }
        override fun gotoMyOrder() { calls += "order" }
        override fun gotoCustomerService() {}
        override fun withdrawRule() {}
        override fun withdrawRecord() { calls += "record" }
        override fun gotoFeedback() { calls += "feedback" }
        override fun gotoFlutterWithdraw() { calls += "withdraw" }
    }

    @Before
    fun start() {
        server = BackendServer().start()
        Api.App.host = server.url
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        server.stop()
    }

    /** Hosts the page as SaveMoneyMainActivity does (add, then initData) and waits for its figures. */
    private fun open(deviceId: String): SMMineFragment {
        Api.SP.deviceId = deviceId
        ApiNet.instance.headersCallback = { mapOf("deviceId" to deviceId) }
        controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val fragment = SMMineFragment().apply { setFragmentListener(recorder) }
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Called after commitNow, so the fragment's view already exists when loading starts.
        fragment.initData()
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // A non-empty money text also covers the "0" shown after a failed load, so the wait
            // ends for a blocked device too.
            fragment.text(R.id.tv_money).isNotEmpty() && fragment.baseView.findViewById<RecyclerView>(R.id.rcv_list).childCount == 5
        }
        return fragment
    }

    private fun SMMineFragment.text(id: Int) = baseView.findViewById<TextView>(id).text.toString()

    private fun click(view: View): List<String> {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return calls.toList().also { calls.clear() }
    }

    @Test
    fun boundUserSeesFiguresAndProfileAndEachRowRoutes() {
        // login, isBind and phoneBind are all set, so the profile shows the nickname and phone
        // number below.
        Api.SP.login = true
        Api.SP.isBind = true
        Api.SP.phoneBind = true
        Api.SP.nickname = "小明"
        Api.SP.phone = "13800000000"
        val page = open("d1")

        // tv_money, tv_red and tv_zuanshi show the backend's figures for d1 as text.
        assertEquals(listOf("3.05", "12.5", "300"), listOf(R.id.tv_money, R.id.tv_red, R.id.tv_zuanshi).map { page.text(it) })
        // The red list holds two records and the diamond list one.
        assertEquals(2, page.getRedList().size)
        assertEquals(1, page.getDiamondList().size)
        assertEquals("小明", page.text(R.id.tvAccount))
        assertEquals("13800000000", page.text(R.id.tvPhoneNumber))

        // Tapping the account name copies it to the clipboard.
        page.baseView.findViewById<View>(R.id.tvAccount).performClick()
        val clipboard = page.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("小明", clipboard.primaryClip!!.getItemAt(0).text.toString())

        val rows = page.baseView.findViewById<RecyclerView>(R.id.rcv_list)
        // Each row tap is expected to produce exactly one call, in row order.
        assertEquals(listOf("order", "charge", "record", "feedback", "setting"),
            (0 until 5).flatMap { click(rows.findViewHolderForAdapterPosition(it)!!.itemView) })
        assertEquals(listOf("withdraw"), click(page.baseView.findViewById(R.id.cd_withdraw)))
        // A bound phone needs no login.
        assertEquals(emptyList<String>(), click(page.baseView.findViewById(R.id.rlLogin)))
    }

    @Test
    fun unboundDeviceSeesItsIdAndZerosWhenTheInfoFailsAndTheLoginRowLogsIn() {
        // With neither login nor a bound phone, the account line falls back to the device id and
        // the phone line to its prompt text.
        Api.SP.login = false
        Api.SP.phoneBind = false
        // A blocked device gets an error answer, so no figures arrive.
        val page = open("zdd7_blocked")

        // Every figure stays at 0 and the red list stays empty; the wait in open still accepts
        // this.
        assertEquals(listOf("0", "0", "0"), listOf(R.id.tv_money, R.id.tv_red, R.id.tv_zuanshi).map { page.text(it) })
        assertEquals(0, page.getRedList().size)
        assertEquals("zdd7_blocked", page.text(R.id.tvAccount))
        assertEquals("登录手机号", page.text(R.id.tvPhoneNumber))
        // Without a bound phone, the login row calls phoneLogin.
        assertEquals(listOf("login"), click(page.baseView.findViewById(R.id.rlLogin)))
    }
}
