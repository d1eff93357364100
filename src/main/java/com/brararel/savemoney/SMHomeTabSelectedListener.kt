/*
 * Reloads goods when a tab with a different id is picked: inside a coroutine launched on the
 * fragment, it records the new tab id, drops the old goods rows, requests that tab's goods and
 * refreshes the adapter.
 */
package com.brararel.savemoney

import com.google.android.material.tabs.TabLayout
import com.brararel.savemoney.entity.SMHomeTabEntity
import kotlinx.coroutines.launch

/**
 * 功能:tab切换回调
 */
internal class SMHomeTabSelectedListener(
    private val fragment: SaveMoneyFragment,
    private val beans: List<SMHomeTabEntity>,
) :
    TabLayout.OnTabSelectedListener {

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // A null tab maps to index 0, the first tab.
        val index = tab?.position ?: 0
        if (fragment.currentTabId != beans[index].id) {
            fragment.launch {
                fragment.currentTabId = beans[index].id
                // drop the goods items of the previous tab (item types 6 and 7)
                fragment.mDataList.removeAll { it.itemType == 6 || it.itemType == 7 }
                fragment.requestForGoods(beans[index].id)
                fragment.mAdapter.notifyDataSetChanged()
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

}
