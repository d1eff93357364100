/*
 * Drives the equity home screen. It takes its views from EquityFragment once at construction,
 * binds adapters to the lists held by EquityViewModel, then fills those lists from the view
 * model's network calls and refreshes the adapters. The view model's lists are the shared state:
 * each adapter keeps a reference to its list, so data changes happen by clearing and refilling the
 * lists on the main thread and then notifying. A background thread paces banner auto-play and
 * posts messages to a main-looper Handler that turns the ViewPager2 page, and the pager's scroll
 * state pauses that paging. Clicks on banners, icons, ads and goods items go through jumpUrl or
 * the fragment's callback, and the first address from a location lookup fills the locate text.
 */
package com.brararel.savemoney.equity

import android.Manifest
import android.annotation.SuppressLint
import android.location.Address
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ThreadUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.brararel.kwnet.Api
import com.brararel.savemoney.R
import com.brararel.savemoney.adapter.AdsenseAdapter
import com.brararel.savemoney.adapter.BannerAdapter
import com.brararel.savemoney.adapter.BannerPointAdapter
import com.brararel.savemoney.adapter.GoodsContentItemsAdapter
import com.brararel.savemoney.adapter.GoodsTitleAdapter
import com.brararel.savemoney.adapter.GoodsTitleContentAdapter
import com.brararel.savemoney.adapter.HotSearchAdapter
import com.brararel.savemoney.adapter.IconAdapter
import com.brararel.savemoney.entity.GoodsTitleContentEntity
import com.brararel.savemoney.entity.GridGoodItemEntity
import com.brararel.savemoney.entity.SDHGoodsTitleEntity
import com.brararel.savemoney.utils.setItemDecoration
import com.brararel.savemoney.utils.smShowToast
import com.mostone.locationmanager.LocationManagerHelper

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Delegates CoroutineScope to MainScope, so each launch in this class starts on the main thread,
 * where views and adapter lists are touched.
 */
class EquityPresenter(val containView: EquityFragment,
                      val viewModel: EquityViewModel) :
    CoroutineScope by MainScope() {
    private var equityBottomContentLayout: EquityBottomContentLayout
    private var equityTopLayout: EquityTopLayout
    private var rvSearch: RecyclerView
    private var vpBanner: ViewPager2
    private var rvBannerPointer: RecyclerView
    private var rvIcon: RecyclerView
    private var rvGoodsTitle: RecyclerView
    private var rvGoodsTitleContent: RecyclerView
    private var rvAdsense: RecyclerView
    private var nsvBottomContent: NestedScrollView
    internal var locateTextView: TextView
    /**
     * Set to true once a location callback has fired. While it is true, initLocation returns at
     * once unless it is forced.
     */
    internal var hasGetLocation = false

    init {
        equityBottomContentLayout = containView.equityBottomContentLayout()
        equityTopLayout = containView.equityTopLayout()
        rvSearch = containView.searchRecyclerView()
        vpBanner = containView.bannerViewPager()
        rvBannerPointer = containView.bannerPointerRecyclerView()
        rvIcon = containView.iconRecyclerView()
        rvGoodsTitle = containView.goodsTitleRecyclerView()
        rvGoodsTitleContent = containView.goodsTitleContentRecyclerView()
        rvAdsense = containView.adsenseRecyclerView()
        nsvBottomContent = containView.bottomContentScrollView()
        locateTextView = containView.locateTextView()
        // Order matters. initViews first binds each adapter to the view model's lists by reference.
        // Only then can initDatas clear and refill those same lists and refresh the views with
        // notifyDataSetChanged.
        launch {
            initViews()
            initDatas()
            initLocation()
        }
    }

    /**
     * 热搜
     * banner
     * goodsTitle
     * goodsTitleContent
     * adsense
     */
    @SuppressLint("ClickableViewAccessibility")
    fun initViews() {
        // Hot search keywords are laid out as one horizontal strip.
        rvSearch.layoutManager = LinearLayoutManager(
            rvSearch.context, LinearLayoutManager.HORIZONTAL, false
        )
        val hotSearchAdapter = HotSearchAdapter(viewModel.hotSearchList)
        rvSearch.setItemDecoration(2.5f, 2.5f)
        hotSearchAdapter.addChildClickViewIds(R.id.tvHotKey)
        // The clicked keyword is handed to gotoSearch. When the fragment's callback is null, the
        // click does nothing.
        hotSearchAdapter.setOnItemChildClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            containView.callback?.gotoSearch(viewModel.hotSearchList[position])
        }
        rvSearch.adapter = hotSearchAdapter
        //Banner
        vpBanner.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        val bannerAdapter = BannerAdapter(viewModel.bannerList)
        bannerAdapter.addChildClickViewIds(R.id.ivBanner)
        // Banner, icon and ad clicks share one rule: skipType 1 opens the page as inner, and any
        // other value opens it as not inner.
        bannerAdapter.setOnItemChildClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            viewModel.bannerList[position].run {
                this@EquityPresenter.jumpUrl(
                    toWebMap(this.jumpUrl, this.content, this.referer), this.skipType == 1
                )
            }
        }

        vpBanner.adapter = bannerAdapter
        // Keeps the pointer dots in step with the shown page and records the pager's scroll state,
        // which both the play thread and bannerHandler read.
        vpBanner.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                (rvBannerPointer.adapter as BannerPointAdapter).setCurrentShowPosition(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                bannerViewpagerStatus = state
            }
        })
        // Banner Pointer
        rvBannerPointer.layoutManager = LinearLayoutManager(
            rvBannerPointer.context, LinearLayoutManager.HORIZONTAL, false
        )
        // The pointer adapter uses extendBannerList, which initDatas fills with the same items as
        // bannerList, so there is one dot per banner.
        val bannerPointAdapter = BannerPointAdapter(viewModel.extendBannerList)
        rvBannerPointer.setItemDecoration(4f, 4f)
        rvBannerPointer.adapter = bannerPointAdapter
        // Icon
        rvIcon.layoutManager = GridLayoutManager(rvIcon.context, 5, GridLayoutManager.VERTICAL, false)
        val iconAdapter = IconAdapter(viewModel.iconList)
        iconAdapter.addChildClickViewIds(R.id.llIcon)
        iconAdapter.setOnItemChildClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            viewModel.iconList[position].run {
                this@EquityPresenter.jumpUrl(
                    toWebMap(this.jumpUrl, this.content, this.referer), this.skipType == 1
                )
            }
        }
        rvIcon.adapter = iconAdapter
        // Adsense
        rvAdsense.layoutManager = GridLayoutManager(rvAdsense.context, 3, GridLayoutManager.VERTICAL, false)
        val adsenseAdapter = AdsenseAdapter(viewModel.advertisingList)
        adsenseAdapter.addChildClickViewIds(R.id.ivAdsense)
        adsenseAdapter.setOnItemChildClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            viewModel.advertisingList[position].run {
                this@EquityPresenter.jumpUrl(
                    toWebMap(this.jumpUrl, this.content, this.referer), this.skipType == 1
                )
            }
        }
        rvAdsense.adapter = adsenseAdapter
        // 商品标题
        rvGoodsTitle.layoutManager = LinearLayoutManager(
            rvGoodsTitle.context, LinearLayoutManager.VERTICAL, false
        )
        val goodsTitleAdapter = GoodsTitleAdapter(viewModel.goodsTitleList)
        goodsTitleAdapter.addChildClickViewIds(R.id.cvGoodTitle)
        // Folds the bottom layout if it is expanded, then scrolls the content list so the item at
        // the clicked title's position sits 50 px below the top. The title position is used as the
        // content position, so this relies on both lists holding the same sections in the same
        // order.
        goodsTitleAdapter.setOnItemChildClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            if (equityBottomContentLayout.behavior?.isExpanded() == true) {
                equityBottomContentLayout.behavior?.fold()
            }
            (rvGoodsTitleContent.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                position, 50
            )
            goodsTitleAdapter.resetAllSelectedState()
            goodsTitleAdapter.setCurrentItemSelected(position)
        }
        rvGoodsTitle.adapter = goodsTitleAdapter
        rvGoodsTitle.setItemDecoration(top = 19f, bottom = 19f)
        // 商品内容
        rvGoodsTitleContent.layoutManager = LinearLayoutManager(
            rvGoodsTitleContent.context, LinearLayoutManager.VERTICAL, false
        )
        val goodsTitleContentAdapter = GoodsTitleContentAdapter(viewModel.goodsTitleContentList)
        // The clicked goods item is looked up in the inner grid adapter by its child position and
        // passed on together with the section's title entity.
        goodsTitleContentAdapter.setItemClickCallback { goodsTitleContentEntity: SDHGoodsTitleEntity?, goodsContentItemsAdapter: GoodsContentItemsAdapter, view: View, childViewHolderPosition: Int ->
            gridGoodClickAction(
                goodsTitleContentEntity, goodsContentItemsAdapter.getItem(childViewHolderPosition)
            )
        }
        rvGoodsTitleContent.adapter = goodsTitleContentAdapter
        rvGoodsTitleContent.setItemDecoration(top = 6f, bottom = 6f)
        rvGoodsTitleContent.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // This is the largest vertical offset the list can reach. For example, with a
                // range of 3000 px and a height of 1000 px it is 2000.
                val maxScrollY = rvGoodsTitleContent.computeVerticalScrollRange() - rvGoodsTitleContent.height
                val offsetY = recyclerView.computeVerticalScrollOffset()
                val firstItemPosition =
                    (rvGoodsTitleContent.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                val lastItemPosition =
                    (rvGoodsTitleContent.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // At the top, the first visible section is picked, and at the bottom the last one.
                // Otherwise the section after the first visible one is picked, capped at the last
                // visible one. With first 2 and last 4 the result is 3; with first 4 and last 4 it
                // stays 4.
                val targetJumpIndex = when {
                    offsetY <= 0 -> {
                        // 滑动到顶部
                        firstItemPosition
                    }

                    offsetY >= maxScrollY -> {
                        // 滑动到底部
                        lastItemPosition
                    }

                    else -> {
                        min(firstItemPosition + 1, lastItemPosition)
                    }
                }

                val goodsTitleAdapter = rvGoodsTitle.adapter as GoodsTitleAdapter
                val scrollLayoutManager = rvGoodsTitle.layoutManager as LinearLayoutManager
                // getCurrentSelectedPosition is used as an index into goodsTitleList, so a title
                // must be selected within its bounds before this runs.
                val currentSelectedName =
                    viewModel.goodsTitleList.get(goodsTitleAdapter.getCurrentSelectedPosition()).exchangeClassifyName
                val goodsTitleContentName = viewModel.goodsTitleContentList[targetJumpIndex].goodsTitleEntity?.exchangeClassifyName
                // Titles are only updated when the section in view belongs to another classify
                // name, and only if a title with that name exists.
                if (currentSelectedName != goodsTitleContentName) {
                    viewModel.goodsTitleList.find {
                        it.exchangeClassifyName == goodsTitleContentName
                    }?.let {
                        goodsTitleAdapter.resetAllSelectedState()
                        goodsTitleAdapter.setCurrentItemSelected(targetJumpIndex)
                        goodsTitleAdapter.notifyDataSetChanged()
                        // Smooth-scrolls the title list with a fresh RecyclerView.State so the
                        // newly selected title comes into view.
                        scrollLayoutManager.smoothScrollToPosition(
                            rvGoodsTitle, RecyclerView.State(), goodsTitleAdapter.getCurrentSelectedPosition()
                        )
                    }

                }
            }
        })
        // While scrolling down with the top layout still partly on screen, the list not being
        // dragged is shifted by the same delta, so both lists move together.
        nsvBottomContent.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            val deltaY = scrollY - oldScrollY
            // Acts only on downward scrolls while the scroll position is still less than the top
            // layout's height.
            if (deltaY > 0 && scrollY < equityTopLayout.height) {
                if (mIsTouchRvGoodsTitleContent) {
                    rvGoodsTitle.offsetChildrenVertical(deltaY)
                }
                if (mIsTouchRvGoodsTitle) {
                    rvGoodsTitleContent.offsetChildrenVertical(deltaY)
                }
            }
        })
        // Records which list a finger is on, and is cleared on ACTION_UP or ACTION_CANCEL.
        // Returning false leaves the event to the RecyclerView's own scrolling.
        val onTouchListener = View.OnTouchListener { v, event ->
            val isRelease = event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL
            if (event.action == MotionEvent.ACTION_DOWN && v.id == R.id.rvGoodsTitleContent) {
                mIsTouchRvGoodsTitleContent = true
            } else if (isRelease && v.id == R.id.rvGoodsTitleContent) {
                mIsTouchRvGoodsTitleContent = false
            } else if (event.action == MotionEvent.ACTION_DOWN && v.id == R.id.rvGoodsTitle) {
                mIsTouchRvGoodsTitle = true
            } else if (isRelease && v.id == R.id.rvGoodsTitle) {
                mIsTouchRvGoodsTitle = false
            }
            false
        }
        rvGoodsTitle.setOnTouchListener(onTouchListener)
        rvGoodsTitleContent.setOnTouchListener(onTouchListener)
    }

    /**
     * Touch flags set by the shared touch listener. The nested scroll listener reads them to
     * decide which list to shift.
     */
    private var mIsTouchRvGoodsTitle = false
    private var mIsTouchRvGoodsTitleContent = false
    /**
     * Last scroll state reported by the banner pager. Only IDLE lets auto-play advance the page.
     */
    private var bannerViewpagerStatus: Int = ViewPager2.SCROLL_STATE_IDLE
    /**
     * The auto-play thread. It stays null until the first play call and is replaced once the old
     * thread has been interrupted or has ended.
     */
    private var bannerPlayThread: Thread? = null
    /**
     * Bound to the main looper, so page changes asked for by the play thread run on the UI thread.
     */
    private val bannerHandler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Ignores other message codes, and ignores lists of zero or one banner, which have
            // nothing to cycle through.
            if (msg.what == SWITCH_BANNER && viewModel.bannerList.size > 1) {
                when (bannerViewpagerStatus) {
                    ViewPager2.SCROLL_STATE_IDLE -> {
                        // Wraps from the last page back to the first. With 3 banners, page 2 goes
                        // to 0 and page 1 goes to 2.
                        if (vpBanner.currentItem >= viewModel.bannerList.size - 1) {
                            vpBanner.setCurrentItem(0, true)
                        } else {
                            vpBanner.setCurrentItem(vpBanner.currentItem + 1, true)
                        }
                    }

                    else -> {
                        // leave current pager position unchanged
                        // and wait for release of draging
                    }
                }
            }
        }
    }

    /**
     * Starts auto-play when isPlay is true and stops it when false. initDatas calls it to stop
     * before a reload and to start again after.
     */
    fun bannerPlayAction(isPlay: Boolean) {
        if (isPlay) {
            // With no banners, no thread is started.
            if (viewModel.bannerList.isEmpty()) return
            // A new thread is made only when none is alive or the stored one is interrupted, so
            // repeated play calls do not stack threads.
            if (bannerPlayThread?.isInterrupted == true || bannerPlayThread?.isAlive != true) {
                bannerPlayThread = Thread {
                    // The loop reads the interrupted flag of the thread stored in the field, not
                    // of Thread.currentThread.
                    while (bannerPlayThread?.isInterrupted == false) {
                        try {
                            when (bannerViewpagerStatus) {
                                ViewPager2.SCROLL_STATE_IDLE -> {
                                    // When idle, the thread waits 5 s and then asks the handler to
                                    // switch pages. While the user drags or the pager settles, it
                                    // only polls again every 1 s.
                                    Thread.sleep(5 * 1000L)
                                    bannerHandler.sendMessage(Message().apply {
                                        what = SWITCH_BANNER
                                    })
                                }

                                else -> {
                                    Thread.sleep(1 * 1000L)
                                }
                            }
                        } catch (e: Exception) {
                            // interrupt() during sleep throws InterruptedException, which lands
                            // here and breaks the loop, so this is how a stop call ends the
                            // thread.
                            e.printStackTrace()
                            break
                        }
                    }
                }
                bannerPlayThread?.start()
            }
            Log.e("devtag", "bannerPlayThread开启")
        } else {
            // Stop only interrupts a live thread. The field still holds it, so the next play call
            // sees it interrupted or dead and makes a new one.
            if (bannerPlayThread?.isAlive == true) {
                bannerPlayThread?.interrupt()
                Log.e("devtag", "bannerPlayThread中断")
            }
        }

    }

    /**
     * Dispatches a goods item click by goodsClassifyType. Values other than 1 to 4 do nothing.
     */
    private fun gridGoodClickAction(goodsTitleContentEntity: SDHGoodsTitleEntity?, item: GridGoodItemEntity) {
        when (item.goodsClassifyType) {
            1 -> {
                launch {
                    // Type 1 opens direct charge only for a bound phone. Missing id, name or image
                    // fall back to -1 and empty strings.
                    if (Api.SP.isPhoneBind) {
                        containView.context?.let {
                            containView.callback?.gotoSDHDirectCharge(
                                it,
                                item.goodsClassifyConfigId ?: -1,
                                item.goodsClassifyName ?: "",
                                item.goodsClassifyImage ?: ""
                            )
                        }
                    } else {
                        // Shows a login toast when the phone bind page is not opened, either
                        // because the callback is null or because gotoPhoneBind returned false.
                        if (containView.callback?.gotoPhoneBind() != true) {
                            smShowToast("请登录后再尝试")
                        }
                    }
                }
            }

            // Type 2 opens the coupon detail page, taking the section id from the title entity and
            // falling back to -1 when either id is missing.
            2 -> {
                containView.context?.let {
                    containView.callback?.gotoSDHCouponGatherDetailPage(
                        it,
                        goodsTitleContentEntity?.exchangeClassifyId ?: -1,
                        item.goodsClassifyConfigId ?: -1
                    )
                }
            }

            // Type 3 opens the H5 link as not inner. Type 4 below opens the same link as inner.
            3 -> {
                jumpUrl(toWebMap(item.h5JumpLink, item.goodsClassifyName, item.referer), false)
            }

            4 -> {
                jumpUrl(toWebMap(item.h5JumpLink, item.goodsClassifyName, item.referer), true)
            }

        }
    }

    /**
     * Reloads every section. The top sections are shown first, then goods titles and contents are
     * fetched and pruned so that only matching, non-empty sections remain.
     */
    suspend fun initDatas() {
        // Auto-play is stopped first so the handler does not page through bannerList while it is
        // being cleared.
        bannerPlayAction(false)
        viewModel.equityHomeEntity = null
        // isReLayouting stays true for the whole reload and is reset only after the forced
        // relayout near the end.
        equityBottomContentLayout.behavior?.isReLayouting = true
        // Only the network calls run on Dispatchers.Default, into lists of their own. The shown
        // lists stay whole while the answers are awaited; they are cleared, filled from the home
        // entity and notified on the main thread.
        val goodsTitles = ArrayList<SDHGoodsTitleEntity>()
        val hotSearches = ArrayList<String>()
        // The three calls run one after another. If any of them throws, initDatas ends here with
        // the shown lists untouched, isReLayouting left true and auto-play stopped.
        withContext(Dispatchers.Default) {
            viewModel.equityHomeEntity = viewModel.getPrivilegeHome()
            goodsTitles.addAll(viewModel.getPrivilegeClassify())
            hotSearches.addAll(viewModel.getHotSearch())
        }
        viewModel.bannerList.clear()
        viewModel.extendBannerList.clear()
        viewModel.advertisingList.clear()
        viewModel.iconList.clear()
        // Hot searches are always replaced, even when the home entity came back null.
        viewModel.hotSearchList.clear()
        viewModel.hotSearchList.addAll(hotSearches)
        // With a null home entity, the banner, ad and icon lists stay empty and their visibilities
        // are left as they were.
        viewModel.equityHomeEntity?.apply {
            viewModel.bannerList.addAll(bannerList ?: emptyList())
            viewModel.advertisingList.addAll(advertisingList ?: emptyList())
            viewModel.iconList.addAll(iconList ?: emptyList())
            // Copies the banners into the pointer dots' list, giving one dot per banner.
            if (!viewModel.bannerList.isNullOrEmpty()) {
                viewModel.extendBannerList.addAll(viewModel.bannerList)
            }
            // The banner, icon and ad containers are hidden when their lists are empty and shown
            // otherwise.
            containView.baseView.findViewById<View>(R.id.rlBanner).visibility =
                if (viewModel.bannerList.isEmpty()) View.GONE else View.VISIBLE
            rvIcon.visibility = if (viewModel.iconList.isNullOrEmpty()) View.GONE else View.VISIBLE
            containView.baseView.findViewById<View>(R.id.cvAdsense).visibility =
                if (viewModel.advertisingList.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        rvSearch.adapter?.notifyDataSetChanged()
        vpBanner.adapter?.notifyDataSetChanged()
        rvBannerPointer.adapter?.notifyDataSetChanged()
        rvIcon.adapter?.notifyDataSetChanged()
        rvAdsense.adapter?.notifyDataSetChanged()

        // Goods contents for the fetched titles are loaded on the IO dispatcher, after the top
        // sections have already been refreshed.
        val goodsTitleContents = withContext(Dispatchers.IO) {
            viewModel.getPrivilegeProductClassify(goodsTitles)
        }
        viewModel.goodsTitleList.clear()
        viewModel.goodsTitleList.addAll(goodsTitles)
        viewModel.goodsTitleContentList.clear()
        viewModel.goodsTitleContentList.addAll(goodsTitleContents)
        // Sections whose itemList is empty are dropped. A null itemList does not match the check,
        // so such a section is kept.
        val emptySections = mutableListOf<GoodsTitleContentEntity>()
        for (i in 0..viewModel.goodsTitleContentList.size - 1) {
            if (viewModel.goodsTitleContentList[i].itemList?.isEmpty() == true) {
                emptySections.add(viewModel.goodsTitleContentList[i])
            }
        }
        viewModel.goodsTitleContentList.removeAll(emptySections)

        // Titles without a section of the same exchangeClassifyId are dropped. Titles A, B, C with
        // sections A, C become A, C.
        val titlesWithoutSection = mutableListOf<SDHGoodsTitleEntity>()
        for (i in 0..viewModel.goodsTitleList.size - 1) {
            val index = viewModel.goodsTitleContentList.indexOfFirst {
                it.goodsTitleEntity?.exchangeClassifyId == viewModel.goodsTitleList[i].exchangeClassifyId
            }
            if (index < 0 || index >= viewModel.goodsTitleContentList.size) {
                titlesWithoutSection.add(viewModel.goodsTitleList[i])
            }
        }
        viewModel.goodsTitleList.removeAll(titlesWithoutSection)

        (rvGoodsTitle.adapter as GoodsTitleAdapter?)?.run {
            // After a reload, the first title is marked selected, which the content scroll
            // listener expects when it reads the current selection.
            this.setCurrentItemSelected(0)
            notifyDataSetChanged()
        }
        rvGoodsTitleContent.adapter?.notifyDataSetChanged()
        // Makes the behavior lay out the bottom layout again inside its CoordinatorLayout, passing
        // 0 as the layout direction (left to right).
        equityBottomContentLayout.behavior?.onLayoutChild((equityBottomContentLayout.parent as CoordinatorLayout), equityBottomContentLayout, 0)
        equityBottomContentLayout.behavior?.isReLayouting = false
        // Restarts auto-play. It returns early when no banners were loaded.
        bannerPlayAction(true)
    }

    /**
     * Shows the current city in locateTextView, asking for the location permission group first if
     * it is not granted. isForce bypasses the hasGetLocation check.
     */
    fun initLocation(isForce: Boolean = false) {
        if (hasGetLocation && !isForce) return
        // LOCATION is a PermissionUtils permission group. The callback lists the individual
        // permissions that were granted and denied.
        if (!PermissionUtils.isGranted("LOCATION")) {
            PermissionUtils.permission("LOCATION").callback { isAllGranted, granted, deniedForever, denied ->
                Log.e(
                    "devtag",
                    "isAllGranted:$isAllGranted \ngranted:$granted\ndeniedForever:$deniedForever\ndenied:$denied"
                )
                // Either fine or coarse location is enough to start the lookup.
                if (granted.contains(Manifest.permission.ACCESS_FINE_LOCATION) || granted.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    containView.context?.let { context ->
                        LocationManagerHelper.getInstance().build(context) { addresses: List<Address>? ->
                            Log.e("devtag", "addressesCity:${addresses?.firstOrNull()?.locality}")
                            // Shows the first address's locality, or "-" when the list is null,
                            // empty or has no locality. The text is set on the UI thread.
                            ThreadUtils.runOnUiThread {
                                locateTextView.text = addresses?.firstOrNull()?.locality ?: "-"
                            }
                            // Marked as done even when no address came back, so later calls
                            // without isForce do not look up again.
                            hasGetLocation = true
                        }
                    }
                } else {
                    // Shown whenever neither location permission was granted.
                    smShowToast("获取定位失败，因为您拒绝了定位权限申请")
                }
            }.request()
        } else {
            // With the permission already held, the same lookup runs without asking.
            containView.context?.let { context ->
                LocationManagerHelper.getInstance().build(context) { addresses: List<Address>? ->
                    Log.e("devtag", "addressesCity:${addresses?.firstOrNull()?.locality}")
                    ThreadUtils.runOnUiThread {
                        locateTextView.text = addresses?.firstOrNull()?.locality ?: "-"
                    }
                    hasGetLocation = true
                }
            }

        }
    }

    /**
     * Opens the web page when the map's url is non-empty. Without a url it offers phone binding to
     * users whose phone is not bound, and does nothing for users whose phone is bound.
     */
    private fun jumpUrl(webMap: Map<String, String?>, isInner: Boolean = false) {
        launch {
            // 只有url存在，才跳转页面。否则判定是引导登录
            if (!webMap["url"].isNullOrEmpty()) {
                if (containView.context != null) {
                    // Only the url value is checked for null, while title and referer may still be
                    // null despite the cast to non-null values.
                    containView.callback?.gotoWeb(webMap as Map<String, String>, isInner)
                }
            } else {
                if (!Api.SP.isPhoneBind) {
                    if (containView.callback?.gotoPhoneBind() != true) {
                        smShowToast("请登录后再尝试")
                    }
                }
            }
        }
    }

    /**
     * Builds the map read by jumpUrl and gotoWeb under the keys url, title and referer.
     */
    private fun toWebMap(url: String? = null, title: String? = "", referer: String? = ""): Map<String, String?> {
        return mapOf("url" to url, "title" to title, "referer" to referer)
    }

    companion object {
        /**
         * Message code sent by the play thread and checked by bannerHandler before switching
         * pages.
         */
        const val SWITCH_BANNER = 111
    }

}
