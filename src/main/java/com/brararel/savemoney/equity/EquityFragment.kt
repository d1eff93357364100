/*
 * Hosts the equity screen. It finds its child views in the base layout, then builds an
 * EquityPresenter with itself and an EquityViewModel, so the presenter can reach those views
 * through the EquityViewModelI accessors. Lifecycle callbacks start and stop the presenter's
 * banner playback, and taps on search and locate go to the host callback and the presenter.
 * initViews must bind the views before any accessor is read. Presenter calls made before
 * onViewCreated are skipped because the presenter is still null.
 */
package com.brararel.savemoney.equity

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ClickUtils
import com.brararel.savemoney.R
import com.brararel.savemoney.base.SMBaseFragment

class EquityFragment : SMBaseFragment() , EquityViewModelI{

    /**
     * The host sets this; while it is null, a search tap does nothing because the call goes
     * through a safe call.
     */
    var callback: EquityFragmentCallback? = null
    private var equityViewModel: EquityViewModel = EquityViewModel()
    private lateinit var  equityTopLayout: EquityTopLayout
    private lateinit var equityBottomContentLayout: EquityBottomContentLayout
    private lateinit var rvSearch : RecyclerView
    private lateinit var vpBanner : ViewPager2
    private lateinit var rvBannerPointer : RecyclerView
    private lateinit var rvIcon : RecyclerView
    private lateinit var rvAdsense : RecyclerView
    private lateinit var rvGoodsTitle : RecyclerView
    private lateinit var rvGoodsTitleContent : RecyclerView
    private lateinit var llLocate : View
    private lateinit var tvLocate : TextView
    private lateinit var cvAdsense : View
    private lateinit var searchLayout : View
    private lateinit var nsvBottomContent : NestedScrollView
    private lateinit var rlBanner : RelativeLayout

    /**
     * Stays null until onViewCreated, so refreshData, locateAction and the lifecycle hooks do
     * nothing before then.
     */
    private var equityPresenter : EquityPresenter? = null

    override fun getLayoutId(): Int = R.layout.fragment_equity

    override fun onViewCreated() {
        // Views are bound before the presenter is built, because the presenter gets this fragment
        // as its view interface and may read the lateinit fields. Reading one of those fields any
        // earlier throws UninitializedPropertyAccessException.
        initViews()
        equityPresenter = EquityPresenter(this,equityViewModel)
    }

    override fun onResume() {
        super.onResume()
        // Looks at the fragments of whichever activity is on top, not at this fragment's own
        // state.
        val fragmentActivity = ActivityUtils.getTopActivity() as FragmentActivity
        val fragments = fragmentActivity.supportFragmentManager.fragments
        // Banner playback starts only when an EquityFragment in that list is both added and not
        // hidden. The break stops at the first match, so bannerPlayAction(true) runs at most once
        // per resume.
        for (fragment in fragments) {
            if (fragment !is EquityFragment) continue
            if (fragment.isAdded && !fragment.isHidden) {
                equityPresenter?.bannerPlayAction(true)
                break
            }
        }
    }

    override fun onPause() {
        super.onPause()
        equityPresenter?.bannerPlayAction(false)
    }

    /**
     * Showing or hiding a fragment does not pause or resume it, so banner playback is switched
     * here too: hidden stops it and shown starts it.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(hidden){
            equityPresenter?.bannerPlayAction(false)
        }else{
            equityPresenter?.bannerPlayAction(true)
        }
    }

    private fun initViews() {
        equityBottomContentLayout = baseView.findViewById(R.id.equityBottomContentLayout)
        equityTopLayout = baseView.findViewById(R.id.equityTopLayout)
        llLocate = baseView.findViewById(R.id.llLocate)
        tvLocate  = baseView.findViewById(R.id.tvLocate)
        rvSearch  = baseView.findViewById(R.id.rvSearch)
        vpBanner = baseView.findViewById(R.id.vpBanner)
        rvBannerPointer = baseView.findViewById(R.id.rvBannerPointer)
        rvIcon = baseView.findViewById(R.id.rvIcon)
        rvAdsense  = baseView.findViewById(R.id.rvAdsense)
        rvGoodsTitle = baseView.findViewById(R.id.rvGoodsTitle)
        rvGoodsTitleContent = baseView.findViewById(R.id.rvGoodsTitleContent)
        searchLayout = baseView.findViewById(R.id.searchLayout)
        nsvBottomContent = baseView.findViewById(R.id.nsvBottomContent)
        rlBanner = baseView.findViewById(R.id.rlBanner)
        cvAdsense = baseView.findViewById(R.id.cvAdsense)

        // ClickUtils debouncing drops rapid repeat taps. gotoSearch is called without text, so
        // searchText takes its null default.
        ClickUtils.applyGlobalDebouncing(searchLayout) {
            callback?.gotoSearch()
        }
        ClickUtils.applyGlobalDebouncing(llLocate) {
            equityPresenter?.initLocation()
        }

    }

    /**
     * These accessors hand the presenter the views bound in initViews.
     */
    override fun equityTopLayout(): EquityTopLayout {
        return equityTopLayout
    }

    override fun equityBottomContentLayout(): EquityBottomContentLayout {
        return equityBottomContentLayout
    }

    override fun searchRecyclerView(): RecyclerView {
        return rvSearch
    }

    override fun bannerViewPager(): ViewPager2 {
        return vpBanner
    }

    override fun bannerPointerRecyclerView(): RecyclerView {
        return rvBannerPointer
    }

    override fun iconRecyclerView(): RecyclerView {
        return rvIcon
    }

    override fun adsenseRecyclerView(): RecyclerView {
        return rvAdsense
    }

    override fun goodsTitleRecyclerView(): RecyclerView {
        return rvGoodsTitle
    }

    override fun goodsTitleContentRecyclerView(): RecyclerView {
        return rvGoodsTitleContent
    }

    override fun bottomContentScrollView(): NestedScrollView {
        return nsvBottomContent
    }

    override fun locateTextView(): TextView {
        return tvLocate
    }

    /**
     * Suspends while the presenter's initDatas runs; before onViewCreated it returns at once.
     */
    suspend fun refreshData() {
        equityPresenter?.initDatas()
    }

    /**
     * Does the same as tapping the locate row, for callers outside the fragment.
     */
    fun locateAction(){
        equityPresenter?.initLocation()
    }
}
