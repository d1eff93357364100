/*
 * Builds the home list. initData loads the hot words, the icon groups and the tabs, fills
 * mDataList with four fixed section items followed by the goods of the first tab, and refreshes
 * the adapter once. The multi-type adapter binds each section from those fetched fields. All
 * fetches run in the fragment's main-thread scope, so the list is only changed on the main thread.
 * Taps leave through callback and do nothing while it is null; tab changes go to
 * SMHomeTabSelectedListener, which is given this fragment and the tab list.
 */
package com.brararel.savemoney

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.tabs.TabLayout
import com.google.gson.reflect.TypeToken
import com.brararel.kwnet.Api
import com.brararel.kwnet.BaseEntity
import com.brararel.savemoney.base.SMBaseFragment
import com.brararel.savemoney.entity.SMCashbackOrderEntity
import com.brararel.savemoney.entity.SMHomeIconEntity
import com.brararel.savemoney.entity.SMHomeItemEntity
import com.brararel.savemoney.entity.SMHomeTabEntity
import com.brararel.savemoney.utils.loadNetworkImageSM
import com.brararel.savemoney.utils.sale
import com.brararel.savemoney.utils.smPrice
import com.youth.banner.Banner
import kotlinx.coroutines.launch

/**
 * The home page: one list whose items are its sections (see SMHomeItemEntity), with the goods of
 * the chosen tab last.
 */
class SaveMoneyFragment : SMBaseFragment() {

    /**
     * While null, every tap and the upgrade check are skipped.
     */
    var callback: SaveMoneyFragmentCallback? = null
    /**
     * The tab whose goods are listed; it starts as the first tab's id, and bindTabs preselects the
     * tab that matches it.
     */
    var currentTabId: String? = null
    /**
     * The adapter's own backing list, so any change to it needs a notify call before it shows.
     */
    val mDataList = mutableListOf<SMHomeItemEntity>()
    lateinit var mAdapter: BaseMultiItemQuickAdapter<SMHomeItemEntity, BaseViewHolder>

    private var hotWords: List<String> = emptyList()
    private var iconGroups: List<SMHomeIconEntity> = emptyList()
    private var tabs: List<SMHomeTabEntity> = emptyList()
    private val iconClick = SMHomeIconClick(this)

    override fun getLayoutId(): Int = R.layout.sm_fragment_home

    override fun onViewCreated() {
        // Each item type number must match the numbers SMHomeItemEntity is built with; types 6 and
        // 7 differ only in their layout.
        mAdapter = object : BaseMultiItemQuickAdapter<SMHomeItemEntity, BaseViewHolder>(mDataList) {
            init {
                addItemType(1, R.layout.sm_home_item_search)
                addItemType(2, R.layout.sm_home_item_banner)
                addItemType(3, R.layout.sm_home_item_sign)
                addItemType(4, R.layout.sm_home_item_tabs)
                addItemType(6, R.layout.sm_home_item_goods_big)
                addItemType(7, R.layout.sm_home_item_goods)
            }

            override fun convert(holder: BaseViewHolder, item: SMHomeItemEntity) {
                when (item.itemType) {
                    1 -> bindSearch(holder)
                    2 -> bindIcons(holder)
                    3 -> bindSign(holder)
                    4 -> bindTabs(holder)
                    else -> bindGoods(holder, item.goods)
                }
            }
        }
        val rcvHome = baseView.findViewById<RecyclerView>(R.id.rcv_home)
        rcvHome.layoutManager = LinearLayoutManager(context)
        rcvHome.adapter = mAdapter
        // Only the goods items open a page; the other sections handle their own views.
        mAdapter.setOnItemClickListener { _, _, position ->
            val goods = mDataList[position].goods ?: return@setOnItemClickListener
            // A missing id or maxBack is passed on as an empty string.
            callback?.onSMHomeGoodsClick(goods.id ?: "", goods.maxBack ?: "")
        }
        // The view is made once, so the upgrade check runs once, when the page is first shown.
        launch { callback?.upgradeApp() }
        launch { initData() }
    }

    private suspend fun initData() {
        // The three fetches run one after another, and a failed one (code -1, data null) leaves
        // only its own part empty instead of stopping the page.
        hotWords = fetch<List<String>>("/home/hotWords").data ?: emptyList()
        iconGroups = fetch<List<SMHomeIconEntity>>("/home/icons").data ?: emptyList()
        tabs = fetch<List<SMHomeTabEntity>>("/home/tabs").data ?: emptyList()
        // Cleared first, so that a repeated load does not add the sections twice.
        mDataList.clear()
        listOf(1, 2, 3, 4).forEach { mDataList.add(SMHomeItemEntity(it)) }
        // With no tabs this is null, and the goods request then goes out without any tabId
        // parameter.
        currentTabId = tabs.firstOrNull()?.id
        requestForGoods(currentTabId)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Appends the goods of the tab, the first as item type 6 and the rest as 7. The caller
     * refreshes the list.
     */
    suspend fun requestForGoods(tabId: String?) {
        val goods = fetch<List<SMHomeItemEntity.Goods>>("/home/goods", mapOf("tabId" to tabId)).data ?: return
        // For example, three goods are added as types 6, 7 and 7.
        goods.forEachIndexed { index, it -> mDataList.add(SMHomeItemEntity(if (index == 0) 6 else 7, it)) }
    }

    /**
     * Asks the server for a cashback order left waiting while the app was away, and opens it.
     */
    fun startCashbackHandlerCheck() {
        // Launched in the fragment's scope, so the check is cancelled when the fragment is
        // destroyed.
        launch { toCashbackOrder() }
    }

    /**
     * A charge order whose payment failed waits on the server as a cashback order; it is opened
     * on the order page.
     */
    suspend fun mobileChargeBackHandler() {
        toCashbackOrder()
    }

    // The server reports each waiting order once, so it is opened once.
    private suspend fun toCashbackOrder() {
        // When there is no pending order or the request fails, nothing is opened.
        val order = fetch<SMCashbackOrderEntity>("/order/cashback/pending").data ?: return
        callback?.onSMHomeCashbackToOrder(order.id ?: "", order.money ?: "")
    }

    /**
     * The reified T in an anonymous TypeToken keeps the full type, such as
     * BaseEntity<List<String>>, so that Gson knows the element type it must build.
     */
    private suspend inline fun <reified T> fetch(url: String, params: Map<String, Any?>? = null): BaseEntity<T> =
        Api.suspendGet(url, params, object : TypeToken<BaseEntity<T>>() {}.type)

    private fun bindSearch(holder: BaseViewHolder) {
        holder.getView<View>(R.id.tv_search).setOnClickListener { callback?.onSMHomeSearchClick() }
        val llHotWords = holder.getView<LinearLayout>(R.id.ll_hot_words)
        // Each bind adds the words again, so the views from the previous bind are removed first.
        llHotWords.removeAllViews()
        hotWords.forEach { word ->
            val tvWord = LayoutInflater.from(context).inflate(R.layout.sm_home_item_hot_word, llHotWords, false) as TextView
            tvWord.text = word
            tvWord.setOnClickListener { callback?.onSMHomeSearchToResult(word) }
            llHotWords.addView(tvWord)
        }
    }

    // Icon group 1 is the banner, group 2 the icon row under it.
    private fun bindIcons(holder: BaseViewHolder) {
        // With no group at position 1, the banner adapter is given a null list.
        holder.getView<Banner<SMHomeIconEntity.Icon?, BannerIconAdapter>>(R.id.banner_home)
            .setAdapter(BannerIconAdapter(this, iconGroups.firstOrNull { it.position == 1 }?.configVOList))
        val icons = iconGroups.firstOrNull { it.position == 2 }?.configVOList ?: emptyList()
        val rcvIcons = holder.getView<RecyclerView>(R.id.rcv_icons)
        // Five icons per row.
        rcvIcons.layoutManager = GridLayoutManager(context, 5)
        rcvIcons.adapter = object : BaseQuickAdapter<SMHomeIconEntity.Icon, BaseViewHolder>(R.layout.sm_home_item_icon, icons.toMutableList()) {
            override fun convert(holder: BaseViewHolder, item: SMHomeIconEntity.Icon) {
                holder.setText(R.id.tv_title, item.title)
                holder.getView<ImageView>(R.id.iv_icon).loadNetworkImageSM(item.imageUrl)
            }
        }.apply {
            // The position indexes icons, the same list the adapter was given as a copy, so both
            // keep the same order.
            setOnItemClickListener { _, _, position -> iconClick(icons[position]) }
        }
    }

    private fun bindSign(holder: BaseViewHolder) {
        // The store flavours hide the sign entry while the store switch is on, when signing from
        // home does nothing.
        callback?.getAppNameEnAndDoSomeThing2 { holder.setGone(R.id.tv_sign, it && Api.SP.storeSwitch) }
        holder.getView<View>(R.id.tv_sign).setOnClickListener {
            // Launched because the login call suspends until the user has finished.
            launch {
                // A refused login signs nothing.
                if (callback?.onSMHomeWechatLogin() == true) {
                    callback?.onSMHomeSign()
                }
            }
        }
        holder.getView<View>(R.id.tv_withdraw).setOnClickListener { callback?.onSMHomeGotoMinePage() }
        holder.getView<View>(R.id.tv_live).setOnClickListener { callback?.onSMHomeGotoLivePage() }
    }

    private fun bindTabs(holder: BaseViewHolder) {
        val tabLayout = holder.getView<TabLayout>(R.id.tab_home)
        // The tabs are added once; later binds (each goods change) keep them and their selection.
        if (tabLayout.tabCount > 0) return
        tabs.forEach { tabLayout.addTab(tabLayout.newTab().setText(it.title), it.id == currentTabId) }
        // The listener is added after the tabs, so the selections made while adding them do not
        // reach it.
        tabLayout.addOnTabSelectedListener(SMHomeTabSelectedListener(this, tabs))
    }

    private fun bindGoods(holder: BaseViewHolder, goods: SMHomeItemEntity.Goods?) {
        holder.setText(R.id.tv_title, goods?.title)
        holder.setText(R.id.tv_price, getString(R.string.sm_home_price, smPrice(goods?.price)))
        holder.setText(R.id.tv_back, getString(R.string.sm_home_back, smPrice(goods?.maxBack)))
        holder.setText(R.id.tv_sales, getString(R.string.sm_home_sales, sale(goods?.sales)))
        holder.getView<ImageView>(R.id.iv_goods).loadNetworkImageSM(goods?.imageUrl)
    }
}
