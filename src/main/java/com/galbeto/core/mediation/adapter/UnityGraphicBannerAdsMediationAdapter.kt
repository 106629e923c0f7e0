/*
 * Adapts a Unity Ads BannerView to the mediation interface. init stores the Activity, provider
 * unit and mediation context. loadAd builds the banner with the provider unit's blockId as the
 * placement. If the Unity SDK is already initialized, loadAd loads the banner directly. Otherwise
 * it first initializes the SDK with gameId and loads from the initialization callback. Banner
 * listener events are forwarded to the stored AdsMediationBase.
 */
package com.galbeto.core.mediation.adapter

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.galbeto.core.mediation.base.AdsMediationAdapter
import com.galbeto.core.mediation.base.AdsMediationBase
import com.galbeto.core.mediation.model.AdsProviderUnit
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UnityGraphicBannerAdsMediationAdapter : AdsMediationAdapter, BannerView.IListener {

    /**
     * Internal, so other code in the module can read or replace the view and mediation context
     * directly.
     */
    internal var bannerView: BannerView? = null
    internal var mediationContext: AdsMediationBase? = null
    private var providerUnit: AdsProviderUnit? = null
    private var activity: Activity? = null
    /**
     * Used only when this adapter has to initialize the Unity SDK itself.
     */
    private val gameId = "UNITY_GAME_ID"

    override fun init() {
    }

    override fun init(
        context: Context?,
        activity: Activity?,
        providerUnit: AdsProviderUnit?,
        mediationContext: AdsMediationBase?
    ) {
        this.providerUnit = providerUnit
        this.mediationContext = mediationContext
        this.activity = activity
    }

    override fun loadAd() {
        mediationContext?.onStartLoad()
        // Built on every load from the activity stored by init, with a width that matches the
        // parent and a fixed height.
        bannerView = BannerView(
            activity, providerUnit?.blockId,
            UnityBannerSize(ViewGroup.LayoutParams.MATCH_PARENT, 50)
        )
        // The listener is attached before either load path runs.
        bannerView?.setListener(this)
        // Whether the SDK is already initialized decides if load runs at once or only after
        // initialization.
        if (UnityAds.isInitialized()) {
            CoroutineScope(Dispatchers.Main).launch {
                bannerView?.load()
            }
        } else {
            // The third initialize argument is the test-mode flag, and it is set to false.
            CoroutineScope(Dispatchers.Main).launch {
                // The banner is loaded once the SDK has finished initializing
                UnityAds.initialize(activity, gameId, false, object : IUnityAdsInitializationListener {
                    override fun onInitializationComplete() {
                        bannerView?.load()
                    }

                    override fun onInitializationFailed(
                        error: UnityAds.UnityAdsInitializationError?,
                        message: String?
                    ) {
                        // If initialization fails the banner never loads, and mediation gets the
                        // same error signal as a failed load.
                        mediationContext?.onErrorLoad()
                    }
                })
            }
        }
    }

    override fun <T> getAd(): T? = bannerView as T?

    override fun getAd(placeId: String?): BannerView? {
        // placeId is ignored, because only one banner is held.
        return bannerView
    }

    override fun onBannerLoaded(bannerAdView: BannerView?) {
        mediationContext?.onSuccessLoad(providerUnit?.providerTitle, providerUnit?.blockId)
    }

    override fun onBannerClick(bannerAdView: BannerView?) {
        mediationContext?.onClicked(providerUnit?.providerTitle, providerUnit?.blockId, true)
    }

    override fun onBannerFailedToLoad(bannerAdView: BannerView?, errorInfo: BannerErrorInfo?) {
        // Error details from errorInfo are not forwarded or logged.
        mediationContext?.onErrorLoad()
    }

    /**
     * Leaving the app triggers no mediation callback.
     */
    override fun onBannerLeftApplication(bannerAdView: BannerView?) {
    }
}
