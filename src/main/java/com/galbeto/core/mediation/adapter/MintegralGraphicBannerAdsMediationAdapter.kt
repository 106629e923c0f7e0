/*
 * Wraps a Mintegral MBBannerView so the mediation layer can load it and receive its events. The
 * four-argument init must run before loadAd, because loadAd reads the context, provider unit and
 * mediation context that init stores. loadAd builds, sizes and configures a fresh view and then
 * starts loading on the main thread. The SDK's BannerAdListener callbacks land in this same object
 * and are turned into lifecycle calls on the stored AdsMediationBase. Load errors and clicks are
 * also sent to the metrics service.
 */
package com.galbeto.core.mediation.adapter

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.galbeto.core.mediation.base.AdsMediationAdapter
import com.galbeto.core.mediation.base.AdsMediationBase
import com.galbeto.core.mediation.model.AdsProviderUnit
import com.galbeto.core.utils.AdvertLogHelper
import com.galbeto.core.utils.statistics.MetricaManager
import com.galbeto.core.utils.statistics.providers.IStatSendable
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MintegralGraphicBannerAdsMediationAdapter : AdsMediationAdapter, BannerAdListener {
    /**
     * Replaced on every loadAd call, so both getAd overloads return the view from the latest load,
     * or null before the first one.
     */
    private var mBannerView: MBBannerView? = null
    private var mMediationContext: AdsMediationBase? = null
    private var mProviderUnit: AdsProviderUnit? = null
    private var mContext: Context? = null

    /**
     * Does nothing; all setup happens in the four-argument overload.
     */
    override fun init() {
    }

    override fun init(
        context: Context?,
        activity: Activity?,
        providerUnit: AdsProviderUnit?,
        mediationContext: AdsMediationBase?
    ) {
        mMediationContext = mediationContext
        mProviderUnit = providerUnit
        mContext = context
    }

    override fun loadAd() {
        mMediationContext?.onStartLoad()
        // A new view is built on each load from the context stored by init, and it fills its
        // parent in both directions.
        mBannerView = MBBannerView(mContext)
        mBannerView!!.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // The size is fixed here and does not depend on the provider unit.
        val bannerSize = BannerSize(4, 320, 50)
        // If init received a null provider unit, both ids are passed to the SDK as null.
        mBannerView!!.init(bannerSize, mProviderUnit?.providerPlacementId, mProviderUnit?.blockId)
        // The listener is attached before load so the load result reaches this adapter's
        // callbacks.
        mBannerView!!.setBannerAdListener(this)
        // Loading is posted to the main dispatcher, so loadAd returns before load actually starts.
        CoroutineScope(Dispatchers.Main).launch {
            mBannerView!!.load()
        }
    }

    /**
     * T is chosen by the caller and the cast is not checked here.
     */
    override fun <T> getAd(): T? = mBannerView as T?

    override fun getAd(placeId: String?): MBBannerView? {
        // placeId is ignored, because this adapter holds only one view.
        return mBannerView
    }

    override fun onLoadFailed(mBridgeIds: MBridgeIds?, message: String?) {
        // The error is logged to metrics before mediation is told the load failed.
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, message)
        mMediationContext?.onErrorLoad()
    }

    override fun onLoadSuccessed(mBridgeIds: MBridgeIds?) {
        mMediationContext?.onSuccessLoad(mProviderUnit?.providerTitle, mProviderUnit?.blockId)
    }

    override fun onLogImpression(mBridgeIds: MBridgeIds?) {
        // A single impression is reported as opened, shown and watched, in that order.
        mMediationContext?.onOpen()
        mMediationContext?.onShown()
        mMediationContext?.onWatched()
    }

    override fun onClick(mBridgeIds: MBridgeIds?) {
        onClickStat()
        mMediationContext?.onClicked(mProviderUnit?.providerTitle, mProviderUnit?.blockId, true)
    }

    override fun onLeaveApp(mBridgeIds: MBridgeIds?) {
    }

    override fun showFullScreen(mBridgeIds: MBridgeIds?) {
    }

    override fun closeFullScreen(mBridgeIds: MBridgeIds?) {
    }

    override fun onCloseBanner(mBridgeIds: MBridgeIds?) {
        mMediationContext?.onClose()
    }

    private fun onClickStat() {
        // Each id is turned into a string, so with no provider unit the payload holds the text
        // "null" instead of a null value.
        val tagAdOnClick: MutableMap<String, Any?> = HashMap()
        tagAdOnClick["placement_id"] = mProviderUnit?.placementId.toString()
        tagAdOnClick["provider_id"] = mProviderUnit?.providerId.toString()
        tagAdOnClick["block_id"] = mProviderUnit?.blockId.toString()
        MetricaManager.getInstance().send(
            IStatSendable.STATS_PROVIDER.YA_METRICS,
            "ADS_NEW",
            "click_on_ad",
            tagAdOnClick
        )
    }
}
