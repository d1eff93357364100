/*
 * Checks the price and sales formatting helpers, the density conversions and the RecyclerView
 * spacing decoration, running under Robolectric so that views and display metrics exist.
 */
package com.brararel.savemoney.utils

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SMExtensionTest {

    @Test
    fun smPriceTrimsAndSaleAbbreviates() {
        // smPrice rounds to two decimals and drops trailing zeros: 12.50 gives "12.5", "10.004"
        // gives "10" and 0.009 rounds up to "0.01"; null and unparsable text give "0".
        assertEquals("12.5", smPrice(12.50))
        assertEquals("3", smPrice(3.0))
        assertEquals("10", smPrice("10.004"))
        assertEquals("0", smPrice(null as Double?))
        assertEquals("0", smPrice("abc"))
        assertEquals("0.01", smPrice(0.009))
        // sale shortens large counts: 25000 gives "2.5w+" and 10000 gives "10k+", while 1000 stays
        // as digits and null gives "0".
        assertEquals("2.5w+", sale(25000))
        assertEquals("10k+", sale(10000))
        assertEquals("1000", sale(1000))
        assertEquals("0", sale(null))
        assertEquals("a", true.optSM("a", "b"))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun dp2pxAutoSMUsesTheDisplayDensity() {
        val context = RuntimeEnvironment.getApplication()
        // xhdpi has density 2, so 10 dp gives 20 px; px2pxAutoSM leaves 10 px as 10 here.
        assertEquals(20, 10.dp2pxAutoSM(context))
        assertEquals(10, 10.px2pxAutoSM(context))
    }

    @Test
    fun itemDecorationLeavesOutTheOuterGaps() {
        val context = RuntimeEnvironment.getApplication()
        // Builds a list of count items, each 10 by 10 px, in a 500 by 500 view, scrolls to its end
        // and reads the decoration's offsets for each child on screen.
        fun offsets(orientation: Int, count: Int = 3): List<Rect> {
            val rv = RecyclerView(context)
            rv.layoutManager = LinearLayoutManager(context, orientation, false)
            rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(context).apply { layoutParams = RecyclerView.LayoutParams(10, 10) }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
                override fun getItemCount() = count
            }
            // The results show the argument order: left 1, right 2, top 3, bottom 4.
            rv.setItemDecoration(1f, 2f, 3f, 4f)
            rv.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 500, 500)
            rv.scrollBy(0, 5000)
            return (0 until rv.childCount).map { i ->
                Rect().also { rv.getItemDecorationAt(0).getItemOffsets(it, rv.getChildAt(i), rv, RecyclerView.State()) }
            }
        }
        // Vertical: the first item's top and the last item's bottom are 0 and the rest keep 3 and
        // 4; horizontal: the first item's left and the last item's right are 0.
        assertEquals(listOf(Rect(1, 0, 2, 4), Rect(1, 3, 2, 4), Rect(1, 3, 2, 0)), offsets(RecyclerView.VERTICAL))
        assertEquals(listOf(Rect(0, 3, 2, 4), Rect(1, 3, 2, 4), Rect(1, 3, 0, 4)), offsets(RecyclerView.HORIZONTAL))
        // Scrolled to the end of a long list: the first row on screen keeps its leading gap, the last item loses its trailing one.
        assertEquals(listOf(Rect(1, 3, 2, 4), Rect(1, 3, 2, 0)), offsets(RecyclerView.VERTICAL, 100).run { listOf(first(), last()) })
    }
}
