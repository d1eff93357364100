/*
 * Inflates the tab layout into itself and keeps its icon, tag and title views; setting text or
 * current updates them at once.
 */
package com.draroria.earnmore.otherViews

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.draroria.earnmore.R
import com.draroria.earnmore.utils.loadNetworkImage

/**
 * One tab of the main screen: an icon over a title. current shows the selected icon and colour;
 * modify marks a tab whose icons came from the backend.
 */
class EMTabItemView(context: Context) : LinearLayout(context) {
    val ivIcon: ImageView
    private val ivTag: ImageView
    private val tvText: TextView
    var selectIconUrl: String? = null
    var iconUrl: String? = null
    var modify = false
    var text: String? = null
        set(value) {
            field = value
            tvText.text = value
        }
    /**
     * Reads selectIconUrl or iconUrl at the moment it is set, so set the URLs first. Changing a
     * URL later redraws nothing until current is set again. Selected text is #FF4A3D and
     * unselected text is #666666.
     */
    var current = false
        set(value) {
            field = value
            ivIcon.loadNetworkImage(if (value) selectIconUrl else iconUrl)
            tvText.setTextColor(if (value) Color.parseColor("#FF4A3D") else Color.parseColor("#666666"))
        }

    init {
        // Inflating with this as the root attaches the layout's views, so the findViewById calls
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.view_em_tab_item, this)
        ivIcon = findViewById(R.id.iv_tab_icon)
        ivTag = findViewById(R.id.iv_tab_tag)
        tvText = findViewById(R.id.tv_tab_text)
    }

    fun setIconTag(url: String?) {
        ivTag.loadNetworkImage(url)
    }
}
