/*
 * Adapts Mintegral's new-interstitial handler to the mediation interface. init stores the provider
 * unit and mediation context, and the Context and Activity it receives are not kept. loadAd
 * creates a handler from the application context, registers this object as its listener and loads
 * on the main thread. The SDK's callbacks become lifecycle calls on the stored AdsMediationBase.
 * Show and close also send an "update_ad_status" event for the mediation context's placeNamed
 * through the AdMediationProvider singleton, and a close additionally records a metrics event.
 */
package com.galbeto.core.mediation.adapter

import android.app.Activity
import android.content.Context
import com.galbeto.core.application.CoreApp
import com.galbeto.core.mediation.base.AdMediationProvider
import com.galbeto.core.mediation.base.AdsMediationAdapter
import com.galbeto.core.mediation.base.AdsMediationBase
import com.galbeto.core.mediation.model.AdsProviderUnit
import com.galbeto.core.utils.AdvertLogHelper
import com.galbeto.core.utils.statistics.MetricaManager
import com.galbeto.core.utils.statistics.providers.IStatSendable
import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MintegralInterstitialAdsMediationAdapter : AdsMediationAdapter, NewInterstitialListener {
    /**
     * Rebuilt on every loadAd call, and both getAd overloads return the latest instance.
     */
    private var mInterstitialAd: MBNewInterstitialHandler? = null
    private var mMediationContext: AdsMediationBase? = null
    private var mProviderUnit: AdsProviderUnit? = null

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
    }

    override fun loadAd() {
        mMediationContext?.onStartLoad()
        // Uses the application context from CoreApp, since init does not store any context.
        mInterstitialAd = MBNewInterstitialHandler(
            CoreApp.getAppContext(),
            mProviderUnit?.providerPlacementId,
            mProviderUnit?.blockId
        )
        // Registered before load so the resource-load result reaches this adapter.
        mInterstitialAd?.setInterstitialVideoListener(this)
        // load is dispatched to the main thread, so loadAd returns before loading begins.
        CoroutineScope(Dispatchers.Main).launch {
            mInterstitialAd?.load()
        }

    }

    /**
     * Unchecked cast to the caller's chosen T.
     */
    override fun <T> getAd(): T? = mInterstitialAd as T?

    override fun getAd(placeId: String?): MBNewInterstitialHandler? {
        // placeId is ignored, because only one handler is held.
        return mInterstitialAd
    }

    /**
     * This callback, not onLoadCampaignSuccess, is the one reported to mediation as a successful
     * load.
     */
    override fun onResourceLoadSuccess(mBridgeIds: MBridgeIds?) {
        mMediationContext?.onSuccessLoad(mProviderUnit?.providerTitle, mProviderUnit?.blockId)
    }

    override fun onResourceLoadFail(mBridgeIds: MBridgeIds?, message: String?) {
        AdvertLogHelper.sendAdvertErrorsToMetrica(mProviderUnit, message)
        mMediationContext?.onErrorLoad()
    }

    override fun onVideoComplete(mBridgeIds: MBridgeIds?) {
    }

    override fun onAdClose(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
        // The status event is sent first, then mediation's onClose, then the metrics event.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext?.placeNamed, "closed")
        mMediationContext?.onClose()
        // Ids are turned into strings, so a null provider unit produces the text "null" for each
        // one.
        val tagAdClose = HashMap<String, Any?>()
        tagAdClose["placement_id"] = mProviderUnit?.placementId.toString()
        tagAdClose["provider_id"] = mProviderUnit?.providerId.toString()
        tagAdClose["block_id"] = mProviderUnit?.blockId.toString()
        MetricaManager.getInstance().send(
            IStatSendable.STATS_PROVIDER.YA_METRICS,
            "ADS_NEW",
            "click_close_btn",
            tagAdClose
        )
    }

    override fun onShowFail(mBridgeIds: MBridgeIds?, message: String?) {
        // Unlike a load failure, a show failure is not logged to metrics.
        mMediationContext?.onDisplayFailed()
    }

    override fun onAdShow(mBridgeIds: MBridgeIds?) {
        // Showing is reported as "opened" to the provider, then as open, shown and watched to
        // mediation.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mMediationContext?.placeNamed, "opened")
        mMediationContext?.onOpen()
        mMediationContext?.onShown()
        mMediationContext?.onWatched()
    }

    override fun onAdClicked(mBridgeIds: MBridgeIds?) {
        mMediationContext?.onClicked(mProviderUnit?.providerTitle, mProviderUnit?.blockId, true)
    }

    override fun onEndcardShow(mBridgeIds: MBridgeIds?) {
    }

    /**
     * Left empty so that campaign-level success does not count as a load.
     */
    override fun onLoadCampaignSuccess(mBridgeIds: MBridgeIds?) {
    }

    override fun onAdCloseWithNIReward(mBridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
    }
}
