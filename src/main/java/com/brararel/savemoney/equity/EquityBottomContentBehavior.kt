/*
 * Lays out a bottom content layout beneath a header, moves both views by translationY in response
 * to nested scrolls, and animates them on the main looper. layoutDependsOn captures the header by
 * id, and onLayoutChild then reads its height, so that lookup must come first. Pre-scrolls
 * collapse the header by shifting both views up, or reset them to 0 while the inner view is at its
 * top. Flings with the content pulled down snap it with mScroller, and fold() runs a stepwise
 * collapse. mIsFling and mIsFlingAndDown carry fling state from one nested-scroll callback to the
 * next.
 */
package com.brararel.savemoney.equity

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Scroller

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.brararel.savemoney.R

/**
 * Works only beside a sibling whose id is equityTopLayout; both lateinit fields fail if read
 * before that sibling and the child have been seen.
 */
class EquityBottomContentBehavior(context: Context, attributeSet: AttributeSet?): CoordinatorLayout.Behavior<EquityBottomContentLayout>(context,attributeSet) {

    private val context = context
    private lateinit var equityBottomContentLayout : EquityBottomContentLayout
    private lateinit var equityTopLayout : EquityTopLayout
    /**
     * Drives only the snap animation from onUserStopDragging; fold and new nested scrolls abort
     * it.
     */
    private val mScroller: Scroller = Scroller(context)
    private val mScrollDuration = 800
    /**
     * Header height taken at layout; it stays 0 until onLayoutChild sets it, so every translation
     * computed before then is 0.
     */
    private var mSimpleTopDistance = 0
    private val mHandler: Handler = Handler(context.mainLooper)
    private var mIsFling = false
    private var mVerticalPagingTouch = 0
    /**
     * When true, the next onLayoutChild redoes the setup, picking up a changed header height.
     */
    var isReLayouting = false
    /**
     * Set when a touch starts mid-fling; the fling's remaining non-touch pre-scrolls are then
     * swallowed.
     */
    private var mIsFlingAndDown = false
    private var mFoldingDy = 0

    /**
     * Re-posts itself until the scroller finishes or is aborted, moving only the bottom layout and
     * not the header.
     */
    private val mFlingRunnable =  object :Runnable{
        override fun run() {
            if (mScroller.computeScrollOffset()) {
                equityBottomContentLayout.translationY = mScroller.currY.toFloat()
                mHandler.post(this)
            }
        }

    }
    private val mFoldingRunnable = object : Runnable{
        override fun run() {
            if (mFoldingDy < mSimpleTopDistance) {
                // Each posted run passes the distance so far (4, 8, 12 px...), so the fold speeds
                // up; effectByOffset stops it at its full offset of 500 px.
                mFoldingDy += 4
                layoutFolding(mFoldingDy)
                mHandler.post(this)
            }
        }

    }

    /**
     * Applies the same header-driven offset to both views, so they move together.
     */
    private fun layoutFolding(dy: Int) {
        mVerticalPagingTouch += dy
        val per = equityTopLayout.effectByOffset(dy)
        val y = -mSimpleTopDistance * per
        equityBottomContentLayout.translationY = y
        equityTopLayout.translationY = y
    }

    /**
     * Sizes the child to the full parent height and pushes it below the header; with a 2000 px
     * parent and a 600 px header, the child is 2000 px tall and 600 px down. Reassigning
     * layoutParams requests another layout, and returning true skips the default layout for this
     * pass.
     */
    override fun onLayoutChild(parent: CoordinatorLayout, child: EquityBottomContentLayout, layoutDirection: Int): Boolean {
        if (!this::equityBottomContentLayout.isInitialized ||
            isReLayouting) {
            equityBottomContentLayout = child
            equityBottomContentLayout.setEquityBottomContentBehavior(this)

            if (equityBottomContentLayout.layoutParams is CoordinatorLayout.LayoutParams) {
                val params  :  CoordinatorLayout.LayoutParams= equityBottomContentLayout.layoutParams as CoordinatorLayout.LayoutParams
                params.height = parent.height

                //防止被头布局遮挡
                params.topMargin = equityTopLayout.height
                //设置头布局的的高度
                mSimpleTopDistance = equityTopLayout.height


                //然后设置
                child.layoutParams = params
                return true
            }
        }
        return super.onLayoutChild(parent, child, layoutDirection)

    }

    override fun layoutDependsOn(
        parent: CoordinatorLayout,
        child: EquityBottomContentLayout,
        dependency: View
    ): Boolean {
        // CoordinatorLayout queries dependencies before laying out the child, so equityTopLayout
        // is set before onLayoutChild reads it.
        if (dependency.id == R.id.equityTopLayout){
            equityTopLayout = dependency as EquityTopLayout
            return true
        }
        return false
    }

    override fun onDependentViewChanged(
        parent: CoordinatorLayout,
        child: EquityBottomContentLayout,
        dependency: View
    ): Boolean {
        return true
    }

    /**
     * Accepts every nested scroll on any axis.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: EquityBottomContentLayout,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        if (mIsFling && type == ViewCompat.TYPE_TOUCH) {
            mIsFlingAndDown = true
        }
        return true
    }

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: EquityBottomContentLayout,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        // During a fling, tiny deltas are swallowed so the views and inner list do not jitter.
        if (mIsFling && Math.abs(dy) <= 5) {
            consumed[1] = dy
            return
        }
        Log.d("scrolltrace" ,  "onNestedPreScroll dy:" + dy + "  child.translationY:" + child.translationY)
        mVerticalPagingTouch += dy
        var y: Float
        if (type == ViewCompat.TYPE_NON_TOUCH && mIsFlingAndDown) {
            consumed[1] = dy
        } else if ((child.translationY < 0 || (child.translationY == 0f && dy > 0))
            && !child.getScrollableView().canScrollVertically(-1)) {
            //防止头部未完全隐藏的时候，不消费事件
            val per = equityTopLayout.effectByOffset(dy)
            // The header's effect value is scaled by its height, so with a 600 px header a result
            // of 0.5 gives -300.
            y = -mSimpleTopDistance * per
            // If the offset does not change, dy stays unconsumed and passes on to the inner scroll
            // view.
            if (y != child.translationY) {
                child.translationY = y
                equityTopLayout.translationY = y
                consumed[1] = dy
            }
        } else if ((child.translationY > 0 || (child.translationY == 0f && dy < 0))
            && !child.getScrollableView().canScrollVertically(-1)) {
            // 就消费
            child.translationY = 0f
            // Any downward pull while the inner view is at its top is clamped back to 0 and fully
            // consumed.
            equityTopLayout.translationY = 0f
            consumed[1] = dy
        } else if (child.getScrollableView() is RecyclerView && dy > 0) {
            // Reached when the inner list can still scroll up; while the header is partly visible
            // it keeps collapsing.
            if (isExpanded()) {
                val per = equityTopLayout.effectByOffset(dy)
                y = -mSimpleTopDistance * per
                if (y != child.translationY) {
                    child.translationY = y
                    equityTopLayout.translationY = y
                    consumed[1] = dy
                }
            }
            // The root scroll view moves by dy as well, whether or not the header consumed it.
            val scroller = child.getRootScrollView()
            scroller.scrollY += dy
        }
    }

    override fun onNestedScrollAccepted(
        coordinatorLayout: CoordinatorLayout,
        child: EquityBottomContentLayout,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ) {
        // Aborting marks the scroller finished, so mFlingRunnable stops on its next run.
        mScroller.abortAnimation()
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, axes, type)
    }

    override fun onNestedPreFling(
        coordinatorLayout: CoordinatorLayout,
        child: EquityBottomContentLayout,
        target: View,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // Returning true tells the target not to fling itself.
        mIsFling = true
        mIsFlingAndDown = false
        // A fling taken here by the snap starts no non-touch scroll whose stop would clear mIsFling.
        return onUserStopDragging().also { if (it) mIsFling = false }
    }

    override fun onStopNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: EquityBottomContentLayout,
        target: View,
        type: Int
    ) {
        // Here mIsFling is cleared when the fling (non-touch) phase ends, not when the touch phase
        // ends.
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            mIsFling = false
        }
        // Reset on every stop, touch or non-touch.
        mVerticalPagingTouch = 0


    }

    /**
     * Snaps to 0 or to maxDistance; with a 2000 px child and a 600 px header, maxDistance is 1400
     * and the threshold is 560, so 300 returns to 0 while 800 goes on to 1400.
     */
    private fun onUserStopDragging(): Boolean {
        //未向下拖动时不处理
        if (equityBottomContentLayout.translationY <= 0f) {
            return false
        }
        val maxDistance = equityBottomContentLayout.height - mSimpleTopDistance
        if (maxDistance * 0.4f > equityBottomContentLayout.translationY) {
            val startTransY = equityBottomContentLayout.translationY.toInt()
            mScroller.startScroll(0, startTransY, 0, -equityBottomContentLayout.translationY.toInt(), mScrollDuration)
        } else {
            val startTransY = equityBottomContentLayout.translationY.toInt()
            mScroller.startScroll(0, startTransY, 0, (maxDistance - equityBottomContentLayout.translationY).toInt(), mScrollDuration)
        }
        mHandler.post(mFlingRunnable)
        return true
    }

    /**
     * Cancels any snap, then restarts the collapse from a zero step.
     */
    fun fold() {
        mScroller.abortAnimation()
        mHandler.removeCallbacks(mFlingRunnable)
        mFoldingDy = 0
        mHandler.post(mFoldingRunnable)
    }

    /**
     * Compares against the live header height; with a 600 px header, a translation of -300 is
     * expanded and -600 is not.
     */
    fun isExpanded(): Boolean {
        val dis = -equityBottomContentLayout.translationY.toInt()
        return dis < equityTopLayout.height
    }



}
