/*
 * A FrameLayout that hosts the goods title and content lists, holds the behavior that moves it,
 * and hands that behavior the views it scrolls. Until setEquityBottomContentBehavior has been
 * called, behavior reads null.
 */
package com.brararel.savemoney.equity

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.core.widget.NestedScrollView

import com.brararel.savemoney.R

/**
 * The goods part of the equity page, below EquityTopLayout in the CoordinatorLayout. Its
 * EquityBottomContentBehavior (set by the layout) moves it and hands itself over at its first layout.
 */
class EquityBottomContentLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var behavior: EquityBottomContentBehavior? = null
        private set

    fun setEquityBottomContentBehavior(behavior: EquityBottomContentBehavior) {
        this.behavior = behavior
    }

    /** The goods list that scrolls under the behavior. */
    fun getScrollableView(): View = findViewById(R.id.rvGoodsTitleContent)

    fun getRootScrollView(): NestedScrollView = findViewById(R.id.nsvBottomContent)

    /**
     * The heights go into the layout params before super.onMeasure, so the children are measured
     * with them in this same pass; a layout 800 px tall gives both lists 800 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The title and content lists scroll on their own, so each is as tall as this layout.
        val height = MeasureSpec.getSize(heightMeasureSpec)
        findViewById<View>(R.id.rvGoodsTitle).layoutParams.height = height
        getScrollableView().layoutParams.height = height
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
