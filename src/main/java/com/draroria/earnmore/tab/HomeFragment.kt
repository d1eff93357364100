/*
 * Hosts the content page's fragment in fl_home_content and opens the withdraw scene's interstitial
 * on request.
 */
package com.draroria.earnmore.tab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.draroria.earnmore.R
import com.draroria.earnmore.tdad.TDADUtils
import com.draroria.earnmore.utils.MyUser
import com.kwad.sdk.api.KsContentPage

/** The 赚钱 page: the content feed page, loaded again each time the tab is shown. */
class HomeFragment : Fragment() {
    var mKsContentPage: KsContentPage? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    fun initData() {
        // Does nothing until mKsContentPage is set.
        val page = mKsContentPage?.getFragment() ?: return
        // Detaching an added page and then attaching it again makes it build its view anew. The
        // first call, with the page neither added nor detached, puts it in by replace.
        if (page.isAdded) childFragmentManager.beginTransaction().detach(page).commitNowAllowingStateLoss()
        childFragmentManager.beginTransaction().apply {
            if (page.isDetached) attach(page) else replace(R.id.fl_home_content, page)
        }.commitNowAllowingStateLoss()
    }

    fun openWithdrawComeAd() {
        // The ad's result is ignored.
        TDADUtils.openHalfIntersAd(MyUser.adConfig?.scene?.withdraw) {}
    }
}
