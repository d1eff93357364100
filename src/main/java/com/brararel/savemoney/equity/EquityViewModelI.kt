/*
 * Hands a presenter each of the equity page's views through its own getter: the top and bottom
 * layouts, the banner pager with its pointer list, the search, icon, adsense and goods lists, the
 * bottom scroll view and the locate text.
 */
package com.brararel.savemoney.equity

import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/**
 * The equity page's views, as EquityPresenter reads them.
 */
interface EquityViewModelI {
    fun equityTopLayout(): EquityTopLayout
    fun equityBottomContentLayout(): EquityBottomContentLayout
    fun searchRecyclerView(): RecyclerView
    fun bannerViewPager(): ViewPager2
    fun bannerPointerRecyclerView(): RecyclerView
    fun iconRecyclerView(): RecyclerView
    fun adsenseRecyclerView(): RecyclerView
    fun goodsTitleRecyclerView(): RecyclerView
    fun goodsTitleContentRecyclerView(): RecyclerView
    fun bottomContentScrollView(): NestedScrollView
    fun locateTextView(): TextView
}
