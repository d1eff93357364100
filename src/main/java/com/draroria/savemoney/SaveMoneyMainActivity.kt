/*
 * Hosts the save-money home screen: a bottom TabLayout whose custom tab views, fragments and
 * analytics event names are built as three parallel lists, so one tab index addresses all three.
 * setupTabLayout fills the lists, may trim them for some flavors, then wires a selection listener.
 * The listener either shows the matching fragment through showFragmentByIndex or, for special
 * tabs, snaps back to currentIndex and opens a web page. EventBus events from elsewhere switch
 * tabs or refresh fragments. A per-second Timer counts down a persisted time value, and a
 * background request may rename the blind-box tab and change its target address.
 */
package com.draroria.savemoney

import android.util.Log

import androidx.fragment.app.Fragment

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.google.android.material.tabs.TabLayout
import com.draroria.earnmore.BuildConfig
import com.draroria.earnmore.R
import com.draroria.earnmore.base.BaseActivity
import com.draroria.earnmore.entity.EventEntity
import com.draroria.earnmore.flutter.FlutterMainActivity
import com.draroria.earnmore.otherViews.EMTabItemView
import com.draroria.earnmore.tab.HomeFragment
import com.draroria.earnmore.tab.QuestionFragment
import com.draroria.earnmore.tdad.TDADUtils
import com.draroria.earnmore.utils.InitUtils
import com.draroria.earnmore.utils.loadNetworkImage
import com.draroria.earnmore.utils.opt
import com.draroria.earnmore.utils.showToast
import com.draroria.earnmore.utils.startOutWeb
import com.draroria.savemoney.smhome.SMHomeHandler
import com.brararel.factorypush.FactoryPush
import com.brararel.kwnet.Api
import com.brararel.kwnet.Api.H5
import com.brararel.kwnet.Api.SP
import com.brararel.savemoney.SaveMoneyFragment
import com.brararel.savemoney.entity.SMHomeIconEntity
import com.brararel.savemoney.equity.EquityFragment
import com.brararel.savemoney.mine.SMMineFragment
import com.brararel.savemoney.mobileCharge.SMMobileChargeFragment
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsContentPage
import com.kwad.sdk.api.KsScene

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SaveMoneyMainActivity : BaseActivity() {

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance of this activity in the
         * process. It makes LOGIN handling run once until a LOGOUT resets it, even when the sticky
         * event is delivered again on register.
         */
        private var isPhoneBind = false
        //抽华为
        var tabBlindBox = "抽华为"
        //瓜分大奖
        const val tabPrice = "瓜分大奖"
        const val tabHome = "首页"
        const val tabMakeMoney = "赚钱"
        const val tabCharge = "送话费"
        const val tabEquity = "尊享特权"
        const val tabMine = "我的"
    }

    lateinit var mTabLayout: TabLayout
    lateinit var smHomeHandler: SMHomeHandler
    private var smTimer: Timer? = null
    private val appStatusListener = AppStatusListener()
    /**
     * tabList, fragmentList and mUMEventList must stay index-aligned; every add in setupTabLayout
     * and every removal in storeToRemovePage touches all three together.
     */
    val tabList = mutableListOf<EMTabItemView>()

    //各个tab对应的显示fragment
    val fragmentList = mutableListOf<Fragment>()
    /**
     * -1 means no fragment is shown yet, so the first showFragmentByIndex call never takes its
     * early return.
     */
    var currentIndex = -1
    val mUMEventList = mutableListOf<String>()

    //占位符fragment
    private val emptyFragmentBlindBox = Fragment()
    /**
     * Never assigned here, so the price-tab removal in storeToRemovePage is skipped while it stays
     * null.
     */
    private var emptyFragmentPrice: Fragment? = null

    /**
     * Server entries from modifyMagicTab; the last configVOList entry of the last item decides the
     * blind-box skip type and label.
     */
    var blindBoxModifyInfo: List<SMHomeIconEntity>? = null
    private var mContentPage: KsContentPage? = null

    /**
     * Api.isDebug selects between two addresses; modifyMagicTab may later overwrite this with a
     * non-empty skipUrl.
     */
    var tabBlindBoxUrl = Api.isDebug.opt(
        "https://th5.savemoney.example/caishenka/xingda/#/pages/magic/index?channelCode=LJSH_TAB",
        "https://h5.savemoney.example/caishenka/xingda/#/pages/magic/index?channelCode=LJSH_TAB"
    )

    override fun getLayoutId(): Int {
        return R.layout.activity_save_mone_main
    }

    override fun onCreate() {

        mTabLayout = findViewById(R.id.tab_layout_save_money)
        smHomeHandler = SMHomeHandler(this, this)

        setupTabLayout()
        // The countdown only runs when rebateSwitch is on. Each tick loads SP.smTime, resets it to
        // 86400 (60*60*24) when it is at or below zero, then decrements and stores it. For
        // example, a stored 0 becomes 86400 and then 86399, and a stored 5 becomes 4.
        if (SP.rebateSwitch) {
            smTimer = Timer()
            smTimer?.schedule(object : TimerTask() {
                override fun run() {
                    var smTime = SP.smTime
                    if (smTime <= 0) {
                        smTime = 60 * 60 * 24
                    }
                    smTime--
                    SP.smTime = smTime

                    // TimerTask.run executes on the Timer's own thread, so the sync is started
                    // through the activity's launch rather than run inline.
                    launch { syncSmTime(this@SaveMoneyMainActivity, smTime) }
                }
            }, 0, 1000)
        }
        launch {
            val result = FactoryPush.verifyInit(this@SaveMoneyMainActivity)
            // Comparing with != true also treats a null isSuccess as failure; verifyPreStart is
            // reached only after a successful verifyInit.
            if (result.isSuccess != true) {
                showToast(result.message)
            } else {
                FactoryPush.verifyPreStart(this@SaveMoneyMainActivity)
            }
        }
        // The subscriber is sticky, so registering here immediately delivers the most recent
        // sticky EventEntity to receiveEvent.
        EventBus.getDefault().register(this)
        //加载头条激励视频广告
        TDADUtils.loadRewardVideoAd()
        //加载头条其它场景插屏广告
        TDADUtils.loadHalfIntersAd()

        // Paired with the unregister in onDestroy, as are the EventBus registration and the timer.
        AppUtils.registerAppStatusChangedListener(appStatusListener)

    }

    private fun setupTabLayout() {

        //first
        tabList.add(EMTabItemView(this).apply {
            selectIconUrl = getString(R.string.icon_sm_tab_home_y)
            iconUrl = getString(R.string.icon_sm_tab_home_n)
            text = tabHome
            current = true
            setIconTag(Api.Image.icon_home_tag)
        })
        fragmentList.add(SaveMoneyFragment().apply {
            callback = smHomeHandler
        })
        // Each tab adds its view, its fragment and its event name in the same order, keeping the
        // three lists aligned.
        mUMEventList.add("home_fanli_open")

        tabList.add(EMTabItemView(this).apply {
            selectIconUrl = getString(R.string.icon_sm_tab_live_y)
            iconUrl = getString(R.string.icon_sm_tab_live_n)
            text = tabMakeMoney
            current = false
        })

        mUMEventList.add("zhuanqian_tab_open")

        // The second tab's fragment depends on subjectSwitch; only the HomeFragment branch may
        // load a content page, and it passes mContentPage along even when it is null.
        if (SP.subjectSwitch) {
            fragmentList.add(QuestionFragment())
        } else {
            //加载快手信息流
            if (SP.ksContentSwitch) {
                val builder = KsScene.Builder(9170000711)
                mContentPage = KsAdSDK.getLoadManager().loadContentPage(builder.build())
            }

            fragmentList.add(HomeFragment().apply {
                mKsContentPage = mContentPage
            })
        }

        tabList.add(EMTabItemView(this).apply {
            selectIconUrl = getString(R.string.icon_sm_tab_charge_y)
            iconUrl = getString(R.string.icon_sm_tab_charge_n)
            text = tabCharge
            current = false
        })
        fragmentList.add(SMMobileChargeFragment().apply {
            callback = smHomeHandler
        })
        mUMEventList.add("live_tab")

        tabList.add(EMTabItemView(this).apply {
            selectIconUrl = getString(R.string.icon_sm_tab_blind_box)
            iconUrl = getString(R.string.icon_sm_tab_blind_box)
            text = tabBlindBox
            current = false
        })
        // A plain Fragment fills the blind-box slot so the indexes stay aligned, even though
        // selecting this tab normally opens a web page instead.
        fragmentList.add(emptyFragmentBlindBox)
        mUMEventList.add("moligou_tab_open")

        tabList.add(EMTabItemView(this).apply {
            selectIconUrl = getString(R.string.icon_equity_y)
            iconUrl = getString(R.string.icon_equity_n)
            text = tabEquity
            current = false
        })
        mUMEventList.add("tabEquity")
        fragmentList.add(EquityFragment().apply {
            callback = smHomeHandler
        })

        tabList.add(EMTabItemView(this).apply {
            selectIconUrl = getString(R.string.icon_sm_tab_mine_y)
            iconUrl = getString(R.string.icon_sm_tab_mine_n)
            text = tabMine
            current = false
        })
        fragmentList.add(
            SMMineFragment()
                .apply {
                    setFragmentListener(smHomeHandler)
                }
        )
        mUMEventList.add("mine_tab_open")

        // Runs before modifyMagicTab, so if the blind-box tab was removed, the later lookup finds
        // nothing and the rename stops.
        storeToRemovePage()

        modifyMagicTab()

        // Tabs are added before the listener exists. TabLayout selects the first added tab without
        // this listener seeing it, which is why index 0 is shown explicitly at the end of setup.
        tabList.forEach {
            mTabLayout.addTab(
                mTabLayout.newTab().apply {
                    customView = it
                }
            )
        }

        mTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                launch {
                    val emTabItemView = tab?.customView as? EMTabItemView ?: return@launch
                    // Relies on tabList order matching fragmentList and mUMEventList; the event is
                    // sent on every selection, including the special tabs below.
                    val index = tabList.indexOf(emTabItemView)
                    val fragment = fragmentList[index]
                    if (fragment is SMMineFragment) {
                        BarUtils.setStatusBarLightMode(this@SaveMoneyMainActivity, true)
                    } else {
                        BarUtils.setStatusBarLightMode(this@SaveMoneyMainActivity, false)
                    }
                    InitUtils.sendEvent(mUMEventList[index])



                    //对特殊tab作拦截转发
                    if (emTabItemView.text == tabBlindBox) {
                        // Reselecting the previous tab reverts the highlight. That selection
                        // re-enters this listener, but showFragmentByIndex then returns early
                        // because its index equals currentIndex.
                        mTabLayout.selectTab(mTabLayout.getTabAt(currentIndex))

                        // skipType 0, or missing data, opens the in-app web page, and 1 opens an
                        // external browser. Any other value falls through and shows the
                        // placeholder fragment like an ordinary tab.
                        val jumpType = blindBoxModifyInfo?.lastOrNull()?.configVOList?.lastOrNull()?.skipType ?: 0
                        if (jumpType == 0) {
                            FlutterMainActivity.startWeb(
                                this@SaveMoneyMainActivity,
                                emTabItemView.text ?: "", tabBlindBoxUrl
                            )
                            return@launch
                        } else if (jumpType == 1) {
                            startOutWeb(this@SaveMoneyMainActivity, tabBlindBoxUrl)
                            return@launch
                        }
                    }
                    if (emTabItemView.text == tabPrice) {
                        mTabLayout.selectTab(mTabLayout.getTabAt(currentIndex))
                        FlutterMainActivity.startWeb(
                            this@SaveMoneyMainActivity,
                            "瓜分奖池", H5.reward
                        )
                        return@launch
                    }

                    if (emTabItemView.text == tabMine) {
                        if (SP.isPhoneBind) {
                            emTabItemView.current = true
                            showFragmentByIndex(index)
                        } else {
                            //未绑定手机号时先走登录流程
                            val result = withContext(Dispatchers.Main) {
                                smHomeHandler.loginAction()
                            }

                            if (!result) {
                                //回退到原有index上
                                mTabLayout.selectTab(mTabLayout.getTabAt(currentIndex))
                                LogUtils.dTag("devtag","resultresult:$result")
                                return@launch
                            }
                            emTabItemView.current = true
                            showFragmentByIndex(index)
                        }
                    } else {
                        emTabItemView.current = true
                        showFragmentByIndex(index)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                // Clears the highlight flag that onTabSelected sets, so only the visible tab's
                // view is marked current.
                val emTabItemView = tab?.customView as? EMTabItemView
                emTabItemView?.current = false
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        // New devices start on the charge tab. gotoIndex selects it, which fires the listener and
        // shows its fragment.
        if (SP.isNewDevice) {
            gotoIndex(tabCharge)
        } else {
            showFragmentByIndex(0)
        }

    }

    override fun onResume() {
        super.onResume()
        // The resume broadcast, named from the class's simple name, is suppressed while
        // PayUtils.isPaying is true.
        if (!PayUtils.isPaying) {
            LogUtils.d("devtag", javaClass.simpleName + "_onResume")
            EventBus.getDefault().post(EventEntity(javaClass.simpleName + "_onResume"))
        }
    }

    fun showFragmentByIndex(index: Int) {
        // Skipping when the index is unchanged stops the reverting selectTab calls above from
        // reshowing or reinitializing the fragment.
        if (currentIndex == index) {
            return
        }
        val fragment = fragmentList[index]
        val transaction = supportFragmentManager.beginTransaction()
        // Every visible added fragment is hidden in the same transaction. Fragments are only
        // hidden, never removed, so they keep their state across tab switches.
        fragmentList.forEach {
            if (it.isAdded && !it.isHidden) {
                transaction.hide(it)
            }
        }

        if (!fragment.isAdded) {
            transaction.add(R.id.fl_save_money_content, fragment)
        }
        // commitNowAllowingStateLoss runs the transaction synchronously, so the initData calls
        // below see the fragment already shown. It also avoids throwing after the state has been
        // saved.
        transaction.show(fragment).commitNowAllowingStateLoss()

        // Mine and Home fragments reload their data each time they become visible, not only the
        // first time.
        if (fragment is SMMineFragment) {
            fragment.initData()
        }
        if (fragment is HomeFragment) {
            fragment.initData()
        }
        currentIndex = index
    }

    fun gotoIndex(tabName: String) {
        // Matches on displayed text, so a name that was removed or renamed selects nothing.
        // Selecting the tab with the flag true goes through the listener, including its
        // special-tab and login handling.
        val tabItemView = tabList.find { it.text == tabName }
        val index = tabList.indexOfFirst { it.text == tabName }
        if (tabItemView != null && index >= 0) {
            mTabLayout.selectTab(mTabLayout.getTabAt(index), true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops the per-second task from touching SP.smTime after the activity is gone.
        smTimer?.cancel()
        smTimer = null
        EventBus.getDefault().unregister(this)
        AppUtils.unregisterAppStatusChangedListener(appStatusListener)
    }

    private fun showFragmentByTitle(title: String) {
        val tabCount = mTabLayout.tabCount
        var index = 0
        // Walks the tabs actually in the TabLayout and selects the first one whose view text
        // equals title; the listener does the rest.
        while (index < tabCount) {
            val tab = mTabLayout.getTabAt(index)
            val currentTabView = tab?.customView as? EMTabItemView
            if (currentTabView?.text == title) {
                mTabLayout.selectTab(mTabLayout.getTabAt(index))
                break
            }
            index++
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun receiveEvent(event: EventEntity) {
        when (event.event) {

            "SM_MOBILE_LOGIN", "LOGIN" -> {
                // Repeated or sticky LOGIN deliveries are ignored until LOGOUT clears the shared
                // flag.
                if (isPhoneBind) {
                    return
                }
                isPhoneBind = true
                Log.e("devtag", "EventEntity.LOGIN")
                fragmentList.forEach {
                    if (it is SMMineFragment) {
                        it.initData()
                    } else if (it is SMMobileChargeFragment) {
                        it.refreshMobile()
                    } else if (it is EquityFragment) {
                        launch {
                            it.refreshData()
                        }
                    }
                }
            }
            "LOGOUT" -> {
                isPhoneBind = false
                // Logout returns to the home tab before refreshing, so the mine tab is not left
                // showing logged-out content.
                gotoIndex(tabHome)
                Log.e("devtag", "EventEntity.LOGOUT")
                fragmentList.forEach {
                    if (it is SMMineFragment) {
                        it.initData()
                    } else if (it is SMMobileChargeFragment) {
                        it.refreshMobile()
                    } else if (it is EquityFragment) {
                        launch {
                            it.refreshData()
                        }
                    }
                }
            }

            "APP_RELAUNCH" -> {
                //检测cashback订单回调逻辑
                val saveMoneyFragment =
                    fragmentList.firstOrNull { it is SaveMoneyFragment } as? SaveMoneyFragment ?: return
                saveMoneyFragment.startCashbackHandlerCheck()
            }

            "FRAGMENT_BY_TITLE" -> {
                // A non-String value fails the safe cast and becomes null, which makes the handler
                // return; the one special title literal is redirected to the mine tab.
                val value = event.value as String? ?: return
                showFragmentByTitle(
                    if (value == "提现") {
                        tabMine
                    } else
                        value
                )
            }

            "FRAGMENT_BY_INDEX" -> {
                val value = event.value as Int? ?: return
                // The value is used as a TabLayout position. An out-of-range index gives a null
                // tab from getTabAt.
                mTabLayout.selectTab(mTabLayout.getTabAt(value))
            }

            "GET_LOCATION" -> {
                val equityFragment = fragmentList.find { it is EquityFragment } as EquityFragment
                equityFragment.locateAction()
            }
            "COUPON_SELECT" -> {
                gotoIndex(tabCharge)
                // Element 0 and element 1 of the list are passed on. getOrNull supplies null when
                // the list is shorter.
                val couponList = event.value as ArrayList<*>

                val mobileFragment =
                    fragmentList.find { it is SMMobileChargeFragment } as? SMMobileChargeFragment
                        ?: return
                mobileFragment.outsideSelectCoupon(couponList.getOrNull(0), couponList.getOrNull(1))
            }
        }
    }

    private fun storeToRemovePage() {
        // Only for these three flavors with storeSwitch on, the make-money, charge and blind-box
        // tabs are removed. Each removal takes out the view, the fragment and the event name so
        // the lists stay aligned.
        if (BuildConfig.FLAVOR == "zdd4" || BuildConfig.FLAVOR == "zdd5" || BuildConfig.FLAVOR == "zdd6") {
            if (SP.storeSwitch) {
                //移除赚钱tab
                val makeMoneyIndex = tabList.indexOfFirst { it.text == tabMakeMoney }
                tabList.removeAt(makeMoneyIndex)
                // The second tab's fragment is either QuestionFragment or HomeFragment depending
                // on subjectSwitch, so both types are checked.
                fragmentList.firstOrNull { it is QuestionFragment || it is HomeFragment }?.let {
                    fragmentList.remove(it)
                }
                mUMEventList.remove("zhuanqian_tab_open")


                //移除送话费tab
                tabList.remove(tabList.firstOrNull { it.text == tabCharge })
                fragmentList.firstOrNull { it is SMMobileChargeFragment }?.let {
                    fragmentList.remove(it)
                }
                mUMEventList.remove("live_tab")


                //移除魔力购tab
                val blindBoxIndex = tabList.indexOfFirst { it.text == tabBlindBox }
                tabList.removeAt(blindBoxIndex)
                fragmentList.remove(emptyFragmentBlindBox)
                mUMEventList.remove("moligou_tab_open")
                //移除瓜分大奖tab
                emptyFragmentPrice?.let {
                    val priceIndex = tabList.indexOfFirst { it.text == tabPrice }
                    tabList.removeAt(priceIndex)
                    fragmentList.remove(it)
                    mUMEventList.remove("jiangchi_click")
                }
            }
        }
    }

    private fun modifyMagicTab() {
            launch {
                // The request runs on the IO dispatcher; the tab views are then changed on the
                // launch context.
                val result = withContext(Dispatchers.IO) {
                    fetchMagicTabInfo()
                }
                // Only code 0 with a non-empty list changes anything; otherwise the default label,
                // icon and URL stay.
                if (result.code == 0 && result.data != null) {
                    val datas = result.data ?: mutableListOf()

                    //直接修改item信息
                    if (datas.size > 0) {
                        blindBoxModifyInfo = datas

                        val tabItemView = tabList.find { it.text == tabBlindBox }
                        val iconCon = datas.lastOrNull()?.configVOList?.lastOrNull()
                        if (tabItemView == null || iconCon == null) {
                            return@launch
                        }

                        //修改名字和icon
                        tabItemView.text = iconCon.title
                        iconCon.imageUrl?.let {
                            // modify is set only when an image URL exists; the same image is used
                            // for both the selected and unselected icon.
                            tabItemView.modify = true
                            tabItemView.iconUrl = it
                            tabItemView.selectIconUrl = it

                            tabItemView.ivIcon.loadNetworkImage(it)
                        }

                        //保存底层展示的MagicButton的name
                        iconCon.title?.let {
                            if (it.isNotEmpty()) {
                                tabBlindBox = it
                            }
                        }

                        if (iconCon.skipUrl?.isNotEmpty() == true) {
                            tabBlindBoxUrl = iconCon.skipUrl!!
                        }
                    }
                }
            }
    }

}
