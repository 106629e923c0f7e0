/*
 * Wraps Unity Ads interstitials as a mediation adapter that reports to an AdsMediationBase. init
 * stores the context, the unit and the mediation base, and must run before loadAd, because loading
 * reads all three. loadAd starts the SDK if needed and then loads the unit's blockId as a
 * placement. The adapter itself receives the SDK's load and show callbacks and forwards each one
 * to the mediation base. The only ad state it keeps is the loaded placement id, which
 * getAd(placeId) hands back.
 */
package com.galbeto.core.mediation.adapter

import android.app.Activity
import android.content.Context

import com.galbeto.core.mediation.base.AdMediationProvider
import com.galbeto.core.mediation.base.AdsMediationAdapter
import com.galbeto.core.mediation.base.AdsMediationBase
import com.galbeto.core.mediation.model.AdsProviderUnit
import com.galbeto.core.utils.AdvertLogHelper
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UnityInterstitialAdsMediationAdapter : AdsMediationAdapter, IUnityAdsLoadListener, IUnityAdsShowListener {

    private val gameId = "YOUR_UNITY_GAME_ID"
    private var context: Context? = null
    internal var providerUnit: AdsProviderUnit? = null
    internal var mediationContext: AdsMediationBase? = null
    private var loadedPlacementId: String? = null

    /**
     * If mediationContext is null, every later callback skips its notification without reporting
     * anything.
     */
    override fun init(context: Context?, activity: Activity?, providerUnit: AdsProviderUnit?, mediationContext: AdsMediationBase?) {
        this.providerUnit = providerUnit
        this.mediationContext = mediationContext
        this.context = context
    }

    /**
     * The SDK keeps the ad, so getAd() returns null. getAd(placeId) returns the loaded Unity placement
     * id, which the base needs to count the place as loaded.
     */
    override fun <T> getAd(): T? = null

    override fun getAd(placeId: String?): String? = loadedPlacementId

    override fun loadAd() {
        // The base is told loading has started before the SDK is touched, so an error from either
        // branch below always follows a start.
        mediationContext?.onStartLoad()
        if (UnityAds.isInitialized()) {
            // The SDK call runs on the main thread in a new scope, so loadAd returns before
            // loading begins.
            CoroutineScope(Dispatchers.Main).launch {
                UnityAds.load(providerUnit?.blockId, this@UnityInterstitialAdsMediationAdapter)
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                // On first use the load is chained inside the initialization callback, so it runs
                // only once the SDK is ready. If initialization fails, a load error is reported
                // and no load is tried.
                UnityAds.initialize(context, gameId, false, object : IUnityAdsInitializationListener {
                    override fun onInitializationComplete() {
                        UnityAds.load(providerUnit?.blockId, this@UnityInterstitialAdsMediationAdapter)
                    }

                    override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
                        mediationContext?.onErrorLoad()
                    }
                })
            }
        }
    }

    override fun init() {}

    override fun onUnityAdsAdLoaded(placementId: String?) {
        // The id is stored before notifying, so getAd(placeId) already returns it if the base asks
        // in response.
        loadedPlacementId = placementId
        mediationContext?.onSuccessLoad(providerUnit?.providerTitle, providerUnit?.blockId)
    }

    override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
        // The failure message is logged against the unit before the base learns of the error.
        AdvertLogHelper.sendAdvertErrorsToMetrica(providerUnit, message)
        mediationContext?.onErrorLoad()
    }

    override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
        mediationContext?.onDisplayFailed()

    }

    override fun onUnityAdsShowStart(placementId: String?) {
        // One show start reports open, shown and watched together, after sending the opened status
        // event.
        AdMediationProvider.getInstance()
            .sendEvent("update_ad_status", mediationContext?.placeNamed, "opened")
        mediationContext?.onOpen()
        mediationContext?.onShown()
        mediationContext?.onWatched()
    }

    override fun onUnityAdsShowClick(placementId: String?) {
        mediationContext?.onClicked(providerUnit?.providerTitle, providerUnit?.blockId, true)
    }

    override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
        // Any completion state, skipped or completed, is treated as a close. loadedPlacementId is
        // left unchanged here.
        AdMediationProvider.getInstance()
            .sendEvent("update_ad_status", mediationContext?.placeNamed, "closed")
        mediationContext?.onClose()
    }
}
