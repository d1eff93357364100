/*
 * Hosts Flutter screens in a full activity and gives native code one launcher per Flutter route.
 * Each launcher builds its intent through NewEngineIntentBuilder, so every launch starts its own
 * engine at an initial route made of a path constant plus a URL-encoded query. A FlutterHandler is
 * registered on the default EventBus when the engine is configured and unregistered in onDestroy.
 * The same handler is asked to pageRelaunch on every resume.
 */
package com.draroria.earnmore.flutter

import android.content.Context

import com.blankj.utilcode.util.EncodeUtils
import com.draroria.earnmore.utils.BusHelper
import com.draroria.earnmore.utils.opt
import com.brararel.kwnet.Api

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

import org.greenrobot.eventbus.EventBus

class FlutterMainActivity : FlutterActivity() {

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, the first one included, so pageRelaunch also
        // happens after coming back from another activity.
        handler.pageRelaunch()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Paired with the unregister in onDestroy, so the bus stops holding the handler, and the
        // activity it was given, once the activity is gone.
        EventBus.getDefault().register(handler)
        handler.configureFlutterEngine(flutterEngine)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(handler)
    }

    /**
     * Built on first access with this activity; the EventBus calls and pageRelaunch all use this
     * one instance.
     */
    private val handler: FlutterHandler by lazy { FlutterHandler(this) }

    companion object {

        /**
         * Route paths that the launchers below prefix to their encoded query strings.
         */
        private const val webView = "/page/normalWeb"
        private const val myOrder = "/myOrderParent"
        private const val goodsSearchResult = "/goodsSearchResult"
        private const val goodsDetails = "/goodsDetails"
        private const val ltGoodsDetail = "/lotteryDetail"
        private const val goodsSearch = "/goodsSearch"
        private const val smSettings = "/smSettings"
        private const val settings = "/page/settings"
        private const val mobileCharge = "/mobileCharge"
        private const val withdrawRecord = "/page/withdraw_record"
        private const val withdrawPage = "/withdrawPage"

        fun startWithdrawRecord(context: Context) = context.startActivity(
            NewEngineIntentBuilder(FlutterMainActivity::class.java)
                .initialRoute(withdrawRecord)
                .build(context)
        )

        fun startMobileCharge(context: Context) = context.startActivity(
            NewEngineIntentBuilder(FlutterMainActivity::class.java)
                .initialRoute(mobileCharge)
                .build(context)
        )


        fun startSettings(context: Context) = context.startActivity(
            NewEngineIntentBuilder(FlutterMainActivity::class.java)
                .initialRoute(settings)
                .build(context)
        )

        fun startSmSettings(context: Context) = context.startActivity(
            NewEngineIntentBuilder(FlutterMainActivity::class.java)
                .initialRoute(smSettings)
                .build(context)
        )

        fun startWithdrawPage(context: Context) = context.startActivity(
            NewEngineIntentBuilder(FlutterMainActivity::class.java)
                .initialRoute(withdrawPage)
                .build(context)
        )

        fun startAliPayAuth() {

        }

        fun startGoodsSearch(context: Context) = context.startActivity(
            NewEngineIntentBuilder(FlutterMainActivity::class.java)
                .initialRoute(goodsSearch)
                .build(context)
        )

        /**
         * The query is encoded once, as a whole. The id is not encoded first, and a null id is
         * written as the text null.
         */
        fun startLtGoodsDetail(context: Context, id: String?) = context.startActivity(
            NewEngineIntentBuilder(FlutterMainActivity::class.java)
                .initialRoute(ltGoodsDetail + EncodeUtils.urlEncode("?id=${id}"))
                .build(context)
        )

        /**
         * The id is encoded alone and then again with the whole query, so it still has no bare &
         * or = after one decoding of the route. For id a&b the inner pass gives a%26b and the
         * outer pass gives a%2526b. commisionAmount gets only the outer pass, and null arguments
         * become empty.
         */
        fun startGoodsDetails(
            context: Context,
            id: String?,
            commisionAmount: String?
        ) = context.startActivity(
            NewEngineIntentBuilder(FlutterMainActivity::class.java)
                .initialRoute(
                    goodsDetails + EncodeUtils.urlEncode(
                        "?id=${EncodeUtils.urlEncode(id ?: "")}" +
                                "&commisionAmount=${commisionAmount ?: ""}"
                    )
                )
                .build(context)
        )

        /**
         * Uses the same double encoding as startGoodsDetails, applied to search; a null search
         * becomes empty.
         */
        fun startGoodsSearchResult(context: Context, search: String?) =
            context.startActivity(
                NewEngineIntentBuilder(FlutterMainActivity::class.java)
                    .initialRoute(
                        goodsSearchResult + EncodeUtils.urlEncode(
                            "?search=${EncodeUtils.urlEncode(search ?: "")}"
                        )
                    )
                    .build(context)
            )

        /**
         * Only the whole query is encoded. With every optional value left out, the query before
         * encoding is ?id=&money=&index=0.
         */
        fun startMyOrder(context: Context, id: String?, money: String?, index: Int = 0) =
            context.startActivity(
                NewEngineIntentBuilder(FlutterMainActivity::class.java)
                    .initialRoute(
                        myOrder + EncodeUtils.urlEncode("?id=${id ?: ""}&money=" +
                                "${money ?: ""}&index=$index")
                    )
                    .build(context)
            )
        fun startWeb(context: Context, title: String, url: String) {
            // The title goes in raw, but the url is encoded alone so that its own ? and & cannot
            // split this query; the outer pass at the next step then leaves the url encoded twice.
            val query = "?title=$title&url=${EncodeUtils.urlEncode(url)}"
            // This one title also sets Api.App.lotteryHasAdd and clears BusHelper.lotteryProgress
            // before the page opens.
            if (title == "瓜分奖池") {
                Api.App.lotteryHasAdd = true
                BusHelper.lotteryProgress = null
            }
            val encodedQuery = EncodeUtils.urlEncode(query)
            val intent = NewEngineIntentBuilder(FlutterMainActivity::class.java)
                .initialRoute("$webView$encodedQuery")
                .build(context)
            context.startActivity(intent)
        }
        fun startWebAgreement(context: Context, isPrivacy: Boolean) {
            // The privacy address is chosen by opt from Api.SP.storeSwitch and two candidates,
            // while the user agreement address is fixed.
            if (isPrivacy) {
                startWeb(context, "隐私协议", opt(
                    Api.SP.storeSwitch,
                    "https://agreement-mirror.example/caishenka/agreement/hlg/privacy.html",
                    "https://agreement.example/caishenka/agreement/hlg/privacy.html"
                ))
        } else {
            startWeb(context, "用户服务协议", "https://agreement.example/caishenka/agreement/hlg/user.html")
        }
        }
    }
}
