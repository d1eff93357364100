/*
 * Shared helpers for price and count strings, a centered dark toast, Glide image loading,
 * AutoSize-aware pixel conversion, a boolean pick and RecyclerView spacing.
 */
package com.brararel.savemoney.utils

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.brararel.kwnet.toUrl
import me.jessyan.autosize.utils.AutoSizeUtils

/**
 * Formats to limit decimals and then trims, so 12.50 becomes "12.5" and 3.00 becomes "3"; null and
 * zero return "0" at once.
 */
fun smPrice(value: Double?, limit: Int = 2): String {
    if((value?:0.00) == 0.00) return "0"
    var s = String.format("%.${limit}f", value?:0.00)
    // strip trailing zeros and a dangling decimal point
    if(s.contains(".")) {
        while(true){
            // The contains(".") check stops the loop once the point is gone, so "10.00" ends as
            // "10" and not "1".
            if((s.last().toString() == "0" || s.last().toString() == ".") && s.contains(".")) {
                s = s.removeRange(s.length-1, s.length)
            } else {
                break
            }
        }
    }
    return s
}
/**
 * Text that does not parse becomes null and so also yields "0".
 */
fun smPrice(value: String?, limit: Int = 2): String {
    if(value == null) return "0"
    return smPrice(value.toDoubleOrNull(), limit)
}
fun smShowToast(text: CharSequence) {
    ToastUtils.getDefaultMaker().setMode("dark").setGravity(Gravity.CENTER, 0, 0).show(text)
}
fun ImageView.loadNetworkImageSM(imageUrl: String?) {
    if(imageUrl != null){
        Glide.with(this.context).load(imageUrl.toUrl()).into(this)
    }
}
/**
 * Converts raw px to dp with the device density, then back to px through AutoSize's adapted
 * density.
 */
fun Int.px2pxAutoSM(context: Context): Int {
    return AutoSizeUtils.dp2px(context, SizeUtils.px2dp(this.toFloat()).toFloat())
}
fun Int.dp2pxAutoSM(context: Context): Int {
    return AutoSizeUtils.dp2px(context, this.toFloat())
}
/**
 * Counts above 10000 show in w and counts above 1000 in k, with one decimal. For example, 15000
 * gives "1.5w+", exactly 10000 is not above the limit and gives "10k+", and 1000 stays "1000".
 */
fun sale(count: Int?): String {
    if(count == null) return "0"
    val tenThousand = 10000
    val thousand = 1000
    return if(count > tenThousand) {
        smPrice(count.toDouble() / tenThousand, 1) + "w+"
    } else if (count > thousand) {
        smPrice(count.toDouble() / thousand, 1) + "k+"
    } else {
        count.toString()
    }
}

fun <T> Boolean.optSM(a: T, b: T): T {
    return if (this) a else b
}

/**
 * Each call adds another decoration, so repeated calls stack offsets. Inside the object,
 * layoutManager, adapter and getChildAdapterPosition resolve to this receiver, not the parent
 * argument.
 */
fun RecyclerView.setItemDecoration(left: Float = 0f, right: Float = 0f, top: Float = 0f, bottom: Float = 0f) {
    addItemDecoration( object : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

            // A missing layout manager counts as horizontal.
            val isVertical = layoutManager?.canScrollVertically() ?: false
            if(isVertical){
                outRect.left = SizeUtils.dp2px(left)
                outRect.right = SizeUtils.dp2px(right)
                // Adapter position 0 gets no leading gap, and position itemCount-1 gets no trailing gap.
                if (getChildAdapterPosition(view)!=0) {
                    outRect.top = SizeUtils.dp2px(top)
                }
                // With no adapter the target is -1, but a list with children always has one.
                if (getChildAdapterPosition(view)!=(adapter?.let { it.itemCount-1 } ?: -1)) {
                    outRect.bottom = SizeUtils.dp2px(bottom)
                }
            } else {
                // Horizontal lists follow the vertical rule on the other axis: no left gap for the
                // first item, no right gap for the last, and top and bottom on every item.
                if (getChildAdapterPosition(view)!=0) {
                    outRect.left = SizeUtils.dp2px(left)
                }
                if (getChildAdapterPosition(view)!=(adapter?.let { it.itemCount-1 } ?: -1)) {
                    outRect.right = SizeUtils.dp2px(right)
                }
                outRect.top = SizeUtils.dp2px(top)
                outRect.bottom = SizeUtils.dp2px(bottom)
            }

        }
    } )
}
