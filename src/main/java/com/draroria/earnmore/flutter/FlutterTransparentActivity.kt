/*
 * Hosts Flutter screens in an activity that always uses texture rendering and a transparent
 * background, so the Flutter page is drawn over what lies beneath it. Like FlutterMainActivity's
 * launchers, each launcher here starts a new engine at a route path plus a URL-encoded query. A
 * FlutterHandler is registered on the default EventBus when the engine is configured and
 * unregistered in onDestroy. There is no onResume hook here.
 */
package com.draroria.earnmore.flutter

import android.content.Context

import com.blankj.utilcode.util.EncodeUtils

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.android.RenderMode
import io.flutter.embedding.engine.FlutterEngine

import org.greenrobot.eventbus.EventBus

class FlutterTransparentActivity : FlutterActivity() {

    private val handler by lazy { FlutterHandler(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        EventBus.getDefault().register(handler)
        handler.configureFlutterEngine(flutterEngine)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(handler)
    }

    companion object {

        private const val payPage = "/payPage"
        private const val couponSelect = "/couponSelect"

        private const val customCall = "/customCall"

        private const val sdhSearchPage = "/sdhSearchPage"
        private const val sdhCouponGatherDetailPage = "/couponGatherDetailPage"
        private const val sdhDirectCharge = "/directChargeDetailPage"

        /**
         * orderId gets only the outer encoding. payCert is encoded on its own first as well, so
         * its characters survive one decoding of the route. Null values become empty.
         */
        fun startPay(context: Context, id: String?, cert: String?) =
            context.startActivity(
                NewEngineIntentBuilder(FlutterTransparentActivity::class.java)
                    .initialRoute(payPage + EncodeUtils.urlEncode(
                        "?orderId=${id ?: ""}&payCert=${EncodeUtils.urlEncode(cert ?: "")}"
                    ))
                    .build(context)
            )


        /**
         * The nullable type and price are interpolated directly, so null shows as the text null
         * and a price of 9.9 as 9.9.
         */
        fun startCouponSelect(context: Context, type: Int?, price: Double?) = context.startActivity(
            NewEngineIntentBuilder(FlutterTransparentActivity::class.java)
                .initialRoute(couponSelect + EncodeUtils.urlEncode(
                    "?type=$type&price=$price"
                ))
                .build(context)
        )
        /**
         * This launcher and the SDH ones also put the transparent mode into the intent;
         * getBackgroundMode below returns transparent either way.
         */
        fun startCustomerService(context: Context) = context.startActivity(
            NewEngineIntentBuilder(FlutterTransparentActivity::class.java)
                .initialRoute(customCall)
                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                .build(context)
        )
        /**
         * searchText defaults to empty and gets only the outer encoding.
         */
        fun startSDHSearch(context: Context, searchText: String = "") = context.startActivity(
            NewEngineIntentBuilder(FlutterTransparentActivity::class.java)
                .initialRoute(
                    sdhSearchPage + EncodeUtils.urlEncode("?searchText=${searchText}")
                )
                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                .build(context)
        )

        /**
         * The name and image are encoded on their own and again with the query, so one decoding of
         * the route leaves them still encoded; the Int id gets only the outer pass.
         */
        fun startSDHDirectCharge(
            context: Context,
            goodsClassifyConfigId: Int,
            goodsClassifyName: String,
            goodsClassifyImage: String
        ) = context.startActivity(
            NewEngineIntentBuilder(FlutterTransparentActivity::class.java)
                .initialRoute(
                    sdhDirectCharge + EncodeUtils.urlEncode(
                        "?goodsClassifyConfigId=$goodsClassifyConfigId&" +
                                "goodsClassifyName=${EncodeUtils.urlEncode(goodsClassifyName)}&" +
                                "goodsClassifyImage=${EncodeUtils.urlEncode(goodsClassifyImage)}"
                    )
                )
                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                .build(context)
        )

        /**
         * Both values are Ints and get only the single outer encoding.
         */
        fun startSDHCouponGatherDetailPage(
            context: Context,
            exchangeClassifyId: Int,
            productId: Int
        ) = context.startActivity(
            NewEngineIntentBuilder(FlutterTransparentActivity::class.java)
                .initialRoute(
                    sdhCouponGatherDetailPage + EncodeUtils.urlEncode(
                        "?exchangeClassifyId=$exchangeClassifyId" +
                                "&productId=$productId"
                    )
                )
                .backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                .build(context)
        )
    }

    /**
     * Texture rendering goes with the transparent background so the Flutter view can be composited
     * over the activity beneath.
     */
    override fun getRenderMode() = RenderMode.texture
    /**
     * Overrides whatever the intent carries, so every route opens transparent, including routes
     * launched without backgroundMode.
     */
    override fun getBackgroundMode() = FlutterActivityLaunchConfigs.BackgroundMode.transparent
}
