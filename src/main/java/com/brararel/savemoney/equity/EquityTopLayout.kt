/*
 * Inflates the equity top section into itself and turns scroll movement into an eased progress
 * value. effectByOffset adds each delta to a running offset kept between 0 and offsetMax. It then
 * passes offset divided by offsetMax through an accelerate-decelerate curve, so callers get 0 at
 * rest and 1 when fully scrolled.
 */
package com.brararel.savemoney.equity

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.brararel.savemoney.R

class EquityTopLayout  (context: Context, attrs: AttributeSet? = null): ConstraintLayout(context, attrs) {

    /**
     * Progress reaches 1 at this distance. offset holds the running total, clamped to the range 0
     * through offsetMax.
     */
    private var offsetMax = 500f
    private var offset = 0f
    private val adInterpolator =  AccelerateDecelerateInterpolator()
    private lateinit var tvLocate: TextView
    private lateinit var searchLayout: View
    private lateinit var rvSearch: RecyclerView
    private lateinit var vpBanner: ViewPager2
    private lateinit var rvBannerPointer: RecyclerView
    private lateinit var rvIcon: RecyclerView
    private lateinit var rvAdsense: RecyclerView

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_equity_top,this)
        tvLocate = findViewById(R.id.tvLocate)
        searchLayout = findViewById(R.id.searchLayout)
        rvSearch = findViewById(R.id.rvSearch)
        vpBanner = findViewById(R.id.vpBanner)
        rvBannerPointer = findViewById(R.id.rvBannerPointer)
        rvIcon = findViewById(R.id.rvIcon)
        rvAdsense = findViewById(R.id.rvAdsense)

    }



    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun effectByOffset(dy: Int): Float {
        Log.d("tracer", "effectByOffset  dy:${dy}     offsetMax:${offsetMax}")

        // When offset is already at a limit and dy pushes past it, the end value is returned
        // without changing offset. A dy of 0 falls through and returns the current value.
        if(dy > 0){
            if(offset == offsetMax) return  1f
        }else if(dy < 0){
            if(offset == 0f) return 0f
        }

        this.offset += dy
        if(offset > offsetMax){
            offset = offsetMax
        }else if(offset < 0){
            offset = 0f
        }
        // Example: offset 400 plus dy 300 gives 700, clamped to 500, and 500/500 returns 1. Offset
        // 0 plus dy 250 gives 0.5, which the curve maps to 0.5.
        return adInterpolator.getInterpolation(offset / offsetMax)

    }
}
