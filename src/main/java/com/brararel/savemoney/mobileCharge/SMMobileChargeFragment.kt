/*
 * Runs the phone charge page: a three-column grid of offers with one marked chosen, a phone line,
 * and buttons that pass navigation and payment to callback. The choice is kept only as selectId
 * and selectType. select stores them and redraws the grid, and isSelected checks each offer
 * against them. So a choice made before the offers arrive still takes effect once refreshData
 * loads a matching offer. Ordering creates an order from the chosen offer and the stored phone,
 * then asks callback to pay for it.
 */
package com.brararel.savemoney.mobileCharge

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.reflect.TypeToken
import com.brararel.kwnet.Api
import com.brararel.kwnet.BaseEntity
import com.brararel.savemoney.R
import com.brararel.savemoney.base.SMBaseFragment
import com.brararel.savemoney.entity.SMMobileChargeEntity
import com.brararel.savemoney.entity.SMPayOrderEntity
import com.brararel.savemoney.utils.loadNetworkImageSM
import com.brararel.savemoney.utils.smPrice
import com.brararel.savemoney.utils.smShowToast
import kotlinx.coroutines.launch

/**
 * The phone charge page: the phone to charge, the banner, the charge offers with one chosen, and
 * the order button.
 */
class SMMobileChargeFragment : SMBaseFragment() {

    /**
     * While this is null, an offer tap only changes the choice, the banner and login taps do
     * nothing, and an order is still created but never paid.
     */
    var callback: SMMobileChargeCallback? = null

    // The chosen offer, by id and rechargeType as the coupon page names it.
    private var selectId: String? = null
    private var selectType: String? = null
    private var bannerUrl: String? = null

    /**
     * Draws each offer's face value and price through smPrice and marks the chosen row selected;
     * the notifyDataSetChanged in select makes every row run convert again, so the mark moves.
     */
    private val mAdapter = object : BaseQuickAdapter<SMMobileChargeEntity.Offer, BaseViewHolder>(R.layout.sm_charge_item_offer) {
        override fun convert(holder: BaseViewHolder, item: SMMobileChargeEntity.Offer) {
            holder.setText(R.id.tv_face, getString(R.string.sm_charge_face, smPrice(item.faceValue)))
            holder.setText(R.id.tv_price, getString(R.string.sm_charge_price, smPrice(item.price)))
            holder.itemView.isSelected = isSelected(item)
        }
    }

    override fun getLayoutId(): Int = R.layout.sm_fragment_mobile_charge

    override fun onViewCreated() {
        val rcvOffers = baseView.findViewById<RecyclerView>(R.id.rcv_offers)
        rcvOffers.layoutManager = GridLayoutManager(context, 3)
        rcvOffers.adapter = mAdapter
        // Choosing an offer also opens coupon selection for that offer's rechargeType and face
        // value.
        mAdapter.setOnItemClickListener { _, _, position ->
            val offer = mAdapter.data[position]
            select(offer.id, offer.rechargeType)
            callback?.startCouponSelect(offer.rechargeType, offer.faceValue)
        }
        baseView.findViewById<View>(R.id.tv_phone).setOnClickListener {
            // Only the login prompt answers a tap.
            if (!Api.SP.isPhoneBind) {
                launch {
                    // loginAction must answer exactly true for the phone line to be redrawn;
                    // false, or a null callback, leaves the prompt showing.
                    if (callback?.loginAction() == true) refreshMobile()
                }
            }
        }
        baseView.findViewById<View>(R.id.iv_charge_banner).setOnClickListener {
            bannerUrl?.let { callback?.startChargeBannerUrl(it) }
        }
        baseView.findViewById<View>(R.id.tv_coupon_buy).setOnClickListener { callback?.startCouponBuy() }
        baseView.findViewById<View>(R.id.tv_coupon_page).setOnClickListener { launch { loginThenStartCouponPage() } }
        baseView.findViewById<View>(R.id.tv_charge_record).setOnClickListener { launch { loginThenStartChargeRecord() } }
        baseView.findViewById<View>(R.id.tv_charge_order).setOnClickListener { launch { order() } }
        refreshMobile()
        launch { refreshData() }
    }

    /**
     * Shows the bound phone, or the login prompt while none is bound. Login events can come
     * before the page has a view; there is nothing to show then.
     */
    fun refreshMobile() {
        val tvPhone = view?.findViewById<TextView>(R.id.tv_phone) ?: return
        tvPhone.text = if (Api.SP.isPhoneBind && Api.SP.phone.isNotEmpty()) Api.SP.phone else getString(R.string.sm_charge_login)
    }

    /**
     * Loads the banner and the offers. The offer chosen before stays chosen if it is offered;
     * otherwise the first one is.
     */
    suspend fun refreshData() {
        val type = object : TypeToken<BaseEntity<SMMobileChargeEntity>>() {}.type
        // When there is no data, as on a failed request, the banner and the grid stay as they
        // were.
        val charge = Api.suspendGet<SMMobileChargeEntity>("/charge/offers", type = type).data ?: return
        bannerUrl = charge.bannerUrl
        baseView.findViewById<ImageView>(R.id.iv_charge_banner).loadNetworkImageSM(charge.bannerImage)
        val offers = charge.offers ?: emptyList()
        // Example: offers A and B come back with B chosen before, so B stays chosen; if only A and
        // C come back, A becomes chosen. An empty list chooses nothing.
        if (offers.none { isSelected(it) }) {
            offers.firstOrNull()?.let { select(it.id, it.rechargeType) }
        }
        mAdapter.setList(offers)
    }

    /**
     * Chooses the offer the coupon page names by its id and rechargeType. Before the offers have
     * loaded the choice waits for them.
     */
    fun outsideSelectCoupon(id: Any?, rechargeType: Any?) {
        select(id?.toString(), rechargeType?.toString())
    }

    private fun select(id: String?, rechargeType: Any?) {
        selectId = id
        selectType = rechargeType?.toString()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Both sides are compared as strings, so a rechargeType given as the number 2 matches one
     * given as the text 2; a null rechargeType matches only a null selectType.
     */
    private fun isSelected(offer: SMMobileChargeEntity.Offer) =
        offer.id == selectId && offer.rechargeType?.toString() == selectType

    // Places the order for the chosen offer and pays it; a payment that does not succeed goes to
    // payFailAction. An order the server refuses shows its message.
    private suspend fun order() {
        // Nothing happens until some offer is chosen.
        val offer = mAdapter.data.firstOrNull { isSelected(it) } ?: return
        val result = createOrder(offer)
        val payOrder = result.data
        // A nonzero code or a missing order shows the server's message, or an empty toast when it
        // sends none.
        if (result.code != 0 || payOrder == null) {
            smShowToast(result.msg ?: "")
            return
        }
        // Null ids are sent as empty strings. Only an explicit false counts as a failed payment; a
        // null callback or a null answer triggers nothing.
        if (callback?.payStart(payOrder.orderId ?: "", payOrder.payCert ?: "") == false) {
            callback?.payFailAction()
        }
    }

    /**
     * Posts the offer's id, its rechargeType and the phone stored for the user.
     */
    private suspend fun createOrder(offer: SMMobileChargeEntity.Offer): BaseEntity<SMPayOrderEntity> = Api.suspendPost(
        "/charge/order/create", mapOf("offerId" to offer.id, "rechargeType" to offer.rechargeType, "phone" to Api.SP.phone),
        object : TypeToken<BaseEntity<SMPayOrderEntity>>() {}.type
    )
}
