/*
 * Shows the user's account details, balances and a menu of actions, and hands every navigation
 * action to an externally set callback. onViewCreated binds the views, wires the clicks, sets
 * hasInit and builds the menu. initData fetches withdraw info on the Default dispatcher and stores
 * it in info. It then refreshes the balances and the user fields, but only once the views are
 * bound. While smMineFragmentCallback is unset, login, withdraw and menu taps do nothing.
 */
package com.brararel.savemoney.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ClickUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brararel.kwnet.Api
import com.brararel.savemoney.R
import com.brararel.savemoney.base.SMBaseFragment
import com.brararel.savemoney.entity.SMWithdrawInfoEntity
import com.brararel.savemoney.utils.loadNetworkImageSM
import com.brararel.savemoney.utils.smPrice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SMMineFragment : SMBaseFragment(), IMine {

    /**
     * The adapter is built on this list, and item clicks read a title from it by position, so each
     * title must match a branch of the click dispatch.
     */
    private val mOptions: MutableList<Option> by lazy { mutableListOf<Option>() }
    private lateinit var tvMobile: TextView
    private lateinit var tvNickname: TextView
    private lateinit var tvMoney: TextView
    private lateinit var tvRed: TextView
    private lateinit var tvDiamond: TextView
    private lateinit var rcvList: RecyclerView
    private lateinit var btnWithdraw: View
    private lateinit var ivHead: ImageView
    private lateinit var mAdapter: BaseQuickAdapter<Option, BaseViewHolder>
    /**
     * Set in onViewCreated so initData only touches the lateinit views after they are bound;
     * touching them earlier would throw.
     */
    private var hasInit = false

    override fun getLayoutId(): Int = R.layout.fragment_withdraw_sm

    override fun onViewCreated() {
        btnWithdraw = baseView.findViewById(R.id.cd_withdraw)
        tvMobile = baseView.findViewById(R.id.tvPhoneNumber)
        tvNickname = baseView.findViewById(R.id.tvAccount)
        tvMoney = baseView.findViewById(R.id.tv_money)
        tvRed = baseView.findViewById(R.id.tv_red)
        tvDiamond = baseView.findViewById(R.id.tv_zuanshi)
        rcvList = baseView.findViewById(R.id.rcv_list)
        ivHead = baseView.findViewById(R.id.ivAvatar)

        // Makes the spacer view exactly as tall as the status bar.
        baseView.findViewById<View>(R.id.top_view).layoutParams.height = BarUtils.getStatusBarHeight()
        baseView.findViewById<View>(R.id.rlLogin).setOnClickListener {
            // The login area only reacts while no phone is bound; once bound, tapping it does
            // nothing.
            if (!Api.SP.isPhoneBind) {
                smMineFragmentCallback?.phoneLogin()
            }
        }
        tvNickname.setOnClickListener {
            val cm = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(null, tvNickname.text))
            ToastUtils.showShort("已复制用户名")
        }
        // Repeated quick taps on the withdraw button produce only one callback.
        ClickUtils.applySingleDebouncing(btnWithdraw) {
            smMineFragmentCallback?.gotoFlutterWithdraw()
        }
        hasInit = true
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // The icon field receives resource string text, while the second argument is the title
        // used both as the label and as the dispatch key.
        mOptions.add(Option(getString(R.string.sdh_mine_order), "我的订单"))
        mOptions.add(Option(getString(R.string.sdh_mine_charge), "话费券包"))
        mOptions.add(Option(getString(R.string.sdh_mine_record), "提现记录"))
        mOptions.add(Option(getString(R.string.sdh_mine_feedback), "意见反馈"))
        mOptions.add(Option(getString(R.string.sdh_mine_settings), "设置"))
        mAdapter = object : BaseQuickAdapter<Option, BaseViewHolder>(R.layout.sdh_mine_item, mOptions) {
            override fun convert(holder: BaseViewHolder, item: Option) {
                holder.setText(R.id.tv_title, item.title)
            }
        }
        rcvList.adapter = mAdapter
        rcvList.layoutManager = LinearLayoutManager(context)
        // Dispatch goes by title rather than index; for example, position 2 holds "提现记录", which
        // calls withdrawRecord. A title with no matching branch is ignored.
        mAdapter.setOnItemClickListener { _, _, position ->
            when (mOptions[position].title) {
                "我的订单" -> smMineFragmentCallback?.gotoMyOrder()
                "话费券包" -> smMineFragmentCallback?.gotoCharge()
                "提现记录" -> smMineFragmentCallback?.withdrawRecord()
                "意见反馈" -> smMineFragmentCallback?.gotoFeedback()
                "设置" -> smMineFragmentCallback?.setting()
            }
        }
    }

    override fun refreshUserInfo() {
        // The nickname appears only when the user is both logged in and bound; otherwise the
        // device id is shown.
        tvNickname.text = if (Api.SP.login && Api.SP.isBind) {
            Api.SP.nickname
        } else {
            Api.SP.deviceId
        }
        // When not logged in, the avatar is not loaded and keeps whatever image it already has.
        if (Api.SP.login) {
            ivHead.loadNetworkImageSM(Api.SP.headImg)
        }
        // The phone number needs a phone binding and a non-empty value; otherwise placeholder
        // login text is shown.
        if (Api.SP.isPhoneBind && Api.SP.phone.isNotEmpty()) {
            tvMobile.text = Api.SP.phone
        } else {
            tvMobile.text = "登录手机号"
        }
    }

    override fun initData() {
        launch {
            // The fetch runs off the launching context, and the result returns to it for the view
            // updates below.
            val data = withContext(Dispatchers.Default) {
                fetchWithdrawInfo()
            }

            info = data.data

            // If the views are not bound yet, the data is kept in info and the screen is not
            // refreshed here.
            if (hasInit) {
                refreshItemInfo()
                refreshUserInfo()
            }
        }
    }

    private var info: SMWithdrawInfoEntity? = null

    /**
     * Returns an empty list before the fetch completes or when it yielded no data.
     */
    override fun getRedList(): List<SMWithdrawInfoEntity.Item> = info?.redWithdrawList.orEmpty()

    override fun getDiamondList(): List<SMWithdrawInfoEntity.Item> = info?.diamondWithdrawList.orEmpty()

    override fun refreshItemInfo() {
        refreshData()
    }

    private fun refreshData() {
        // Before the fetch, info is null, so smPrice receives null for each of the three values.
        tvRed.text = smPrice(info?.rpExchangeNum)
        tvDiamond.text = smPrice(info?.diamondNum)
        tvMoney.text = smPrice(info?.change)
    }

    var smMineFragmentCallback: SMMineFragmentCallback? = null
    fun setFragmentListener(smMineFragmentCallback: SMMineFragmentCallback) {
        this.smMineFragmentCallback = smMineFragmentCallback
    }

    /**
     * requireContext throws if the fragment is not attached.
     */
    override fun getMyContext(): Context {
        return requireContext()
    }

    data class Option(
        val icon: String,
        val title: String
    )
}
