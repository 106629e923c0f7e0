/*
 * Runs the inline chat ad place as a single shared mediation place on top of AdsMediationBase. It
 * lists the provider ids this place accepts and maps the base class's current provider unit to a
 * matching adapter. When that adapter has loaded, it turns the ad into a view through
 * InlineAdFactory and swaps it into the container. init must supply the container before any show;
 * destroy drops it again. A shared placeholder view fills the container whenever no ad view could
 * be built. A successful load notifies the listener, sends a status event, and then displays the
 * ad at once, with no separate call from outside.
 */
package com.galbeto.core.mediation.place;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.galbeto.core.R;
import com.galbeto.core.mediation.adapter.AdmobGraphicInlineAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.AdmobNativeInlineAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.BigoBannerInlineAdapter;
import com.galbeto.core.mediation.adapter.BigoNativeInlineAdAdapter;
import com.galbeto.core.mediation.adapter.FacebookNativeInlineAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MaxGraphicBannerAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MaxNativeInlineBannerAdapter;
import com.galbeto.core.mediation.adapter.MintegralGraphicBannerAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.MyTargetNativeInlineAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.UnityGraphicBannerAdsMediationAdapter;
import com.galbeto.core.mediation.adapter.YandexNativeInlineAdsMediationAdapter;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.base.OnAdStateListener;
import com.galbeto.core.ui.ads.InlineAdFactory;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.google.android.gms.ads.AdView;
import com.mbridge.msdk.out.MBBannerView;
import com.unity3d.services.banners.BannerView;
import com.yandex.mobile.ads.nativeads.NativeAd;

import java.util.HashMap;
import java.util.List;

import sg.bigo.ads.api.BannerAd;

public class AdsInlineMediationChat extends AdsMediationBase implements IMediationPlaceable {
    /**
     * Created on the first getInstance call and then reused, so the container, listener and
     * placeholder are shared by every caller.
     */
    private static AdsInlineMediationChat mInstance;
    private OnAdStateListener mListener;
    private ViewGroup mContainer;
    private int mLastLoadedProviderId = 0;
    /**
     * Inflated once and reused for every container, which is why it has to be detached before each
     * add.
     */
    private View mPseudoAdView;


    @Override
    public void setAdStateListener(OnAdStateListener listener) {
        mListener = listener;
    }

    @Override
    public String getPlaceId() {
        return Places.INLINE_NATIVE_CHAT.getId();
    }

    @Override
    public List<Integer> setAvailableProviders() {
        mAvailableProviders.clear();
        mAvailableProviders.add(Providers.YANDEX_NATIVE.getId());
        mAvailableProviders.add(Providers.MY_TARGET_NATIVE.getId());
        mAvailableProviders.add(Providers.ADMOB_NATIVE.getId());
        mAvailableProviders.add(Providers.ADMOB_BANNER.getId());
        mAvailableProviders.add(Providers.MAX_INLINE.getId());
        mAvailableProviders.add(Providers.MAX_NATIVE.getId());
        mAvailableProviders.add(Providers.MINTEGRAL_BANNER.getId());
        mAvailableProviders.add(Providers.UNITY_BANNER.getId());
        mAvailableProviders.add(Providers.BIGO_BANNER.getId());
        mAvailableProviders.add(Providers.BIGO_NATIVE.getId());
        return mAvailableProviders;
    }

    /**
     * Private, so the only way to get an instance is through getInstance.
     */
    private AdsInlineMediationChat() {
    }

    public static AdsInlineMediationChat getInstance() {
        if (mInstance == null) {
            mInstance = new AdsInlineMediationChat();
        }
        return mInstance;
    }

    @Override
    public void init(Context context, BaseActivity activity, ViewGroup container) {
        super.init(context, activity);
        this.mContainer = container;
        // attachToRoot is false, so the container only supplies layout params. The placeholder is
        // created once, and later init calls keep the first one.
        if (mPseudoAdView == null) {
            mPseudoAdView = LayoutInflater.from(context).inflate(R.layout.fragment_inline_ad_placeholder, mContainer, false);
        }
    }

    /**
     * Replaces everything in the given container with the placeholder, and does nothing for a null
     * container. The placeholder is one shared view, so it is taken from any other parent first.
     */
    @Override
    public void showPseudoView(Context context, ViewGroup container){
        if (container == null) return;
        if (mPseudoAdView == null) {
            // Covers a call made before init has created the placeholder.
            mPseudoAdView = LayoutInflater.from(context).inflate(R.layout.fragment_inline_ad_placeholder, container, false);
        }
        container.removeAllViews();
        container.addView(InlineAdFactory.detached(mPseudoAdView));
    }

    @Override
    protected void setCurrentAdapterByProvider() {
        // With no provider info or no current unit, the previous adapter stays selected. A
        // provider with no case below also leaves it unchanged.
        if (mProvidersInfo.isEmpty() || mCurrentProviderUnit == null) return;
        switch (Providers.getById(mCurrentProviderUnit.getProviderId())) {
            case YANDEX_NATIVE:
                // The cases down to MAX_INLINE reuse shared adapter instances. From MAX_NATIVE on,
                // a new adapter object is built each time that provider is selected.
                mCurrentAdsAdapter = YandexNativeInlineAdsMediationAdapter.getInstance();
                break;
            case MY_TARGET_NATIVE:
                mCurrentAdsAdapter = MyTargetNativeInlineAdsMediationAdapter.getInstance();
                break;
            case ADMOB_NATIVE:
                mCurrentAdsAdapter = AdmobNativeInlineAdsMediationAdapter.getInstance();
                break;
            case ADMOB_BANNER:
                mCurrentAdsAdapter = AdmobGraphicInlineAdsMediationAdapter.getInstance();
                break;
            case FACEBOOK_NATIVE:
                mCurrentAdsAdapter = FacebookNativeInlineAdsMediationAdapter.getInstance();
                break;
            case MAX_INLINE:
                mCurrentAdsAdapter = MaxGraphicBannerAdsMediationAdapter.getInstance();
                break;
            case MAX_NATIVE:
                mCurrentAdsAdapter = new MaxNativeInlineBannerAdapter();
                break;
            case MINTEGRAL_BANNER:
                mCurrentAdsAdapter = new MintegralGraphicBannerAdsMediationAdapter();
                break;
            case UNITY_BANNER:
                mCurrentAdsAdapter = new UnityGraphicBannerAdsMediationAdapter();
                break;
            case BIGO_BANNER:
                mCurrentAdsAdapter = new BigoBannerInlineAdapter();
                break;
            case BIGO_NATIVE:
                mCurrentAdsAdapter = new BigoNativeInlineAdAdapter();
                break;
        }
    }

    @Override
    public int showAdvertByProvider(String fakePlaceId) {
        // A show needs a selected unit, a container from init and an adapter. If any is missing,
        // the call fails and the container is not touched.
        if (mCurrentProviderUnit == null || mContainer == null || mCurrentAdsAdapter == null) return CODE_SHOW_ERROR;
        View preparedView = null;
        switch (Providers.getById(mCurrentProviderUnit.getProviderId())) {
            case YANDEX_NATIVE:
                NativeAd yandexNativeAd = mCurrentAdsAdapter.getAd();
                // For Yandex, myTarget and both AdMob types, a null ad leaves preparedView null.
                // The placeholder is then shown and the failure event is sent.
                if (yandexNativeAd != null)
                preparedView = InlineAdFactory.createView(Providers.YANDEX_NATIVE, mContext, mContainer, yandexNativeAd, mCurrentProviderUnit);
                break;
            case MY_TARGET_NATIVE:
                com.my.target.nativeads.NativeAd myTargetNativeAd = mCurrentAdsAdapter.getAd();
                if (myTargetNativeAd != null)
                preparedView = InlineAdFactory.createView(Providers.MY_TARGET_NATIVE, mContext, mContainer, myTargetNativeAd, mCurrentProviderUnit);
                break;
            case ADMOB_BANNER:
                AdView admobAdView = mCurrentAdsAdapter.getAd();
                if (admobAdView != null)
                preparedView = InlineAdFactory.createView(Providers.ADMOB_BANNER, mContext, mContainer, admobAdView, mCurrentProviderUnit);
                break;
            case ADMOB_NATIVE:
                com.google.android.gms.ads.nativead.NativeAd admobNativeAd = mCurrentAdsAdapter.getAd();
                if (admobNativeAd != null)
                preparedView = InlineAdFactory.createView(Providers.ADMOB_NATIVE, mContext, mContainer, admobNativeAd, mCurrentProviderUnit);
                break;
            case FACEBOOK_NATIVE:
                com.facebook.ads.NativeAd facebookNativeAd = mCurrentAdsAdapter.getAd();
                if (facebookNativeAd != null)
                preparedView = InlineAdFactory.createView(Providers.FACEBOOK_NATIVE, mContext, mContainer, facebookNativeAd, mCurrentProviderUnit);
                else return CODE_SHOW_ERROR;
                break;
            case MAX_INLINE:
                MaxAdView maxAd = mCurrentAdsAdapter.getAd();
                // The MAX, Mintegral, Unity and Bigo cases pass the ad to the factory without a
                // null check, so only the factory's return value decides success.
                preparedView = InlineAdFactory.createView(Providers.MAX_INLINE, mContext, mContainer, maxAd, mCurrentProviderUnit);
                break;
            case MAX_NATIVE:
                MaxNativeAdView maxNativeAd = mCurrentAdsAdapter.getAd();
                preparedView = InlineAdFactory.createView(Providers.MAX_NATIVE, mContext, mContainer, maxNativeAd, mCurrentProviderUnit);
                break;
            case MINTEGRAL_BANNER:
                MBBannerView mbBannerView = mCurrentAdsAdapter.getAd();
                preparedView = InlineAdFactory.createView(Providers.MINTEGRAL_BANNER, mContext, mContainer, mbBannerView, mCurrentProviderUnit);
                break;
            case UNITY_BANNER:
                BannerView bannerView = mCurrentAdsAdapter.getAd();
                preparedView = InlineAdFactory.createView(Providers.UNITY_BANNER, mContext, mContainer, bannerView, mCurrentProviderUnit);
                break;
            case BIGO_BANNER:
                BannerAd bigoBannerView = mCurrentAdsAdapter.getAd();
                preparedView = InlineAdFactory.createView(Providers.BIGO_BANNER, mContext, mContainer, bigoBannerView, mCurrentProviderUnit);
                break;
            case BIGO_NATIVE:
                sg.bigo.ads.api.NativeAd bigoNativeAd = mCurrentAdsAdapter.getAd();
                preparedView = InlineAdFactory.createView(Providers.BIGO_NATIVE, mContext, mContainer, bigoNativeAd, mCurrentProviderUnit);
                break;
            default:
                return CODE_SHOW_ERROR;
        }
        if (mContainer != null) {
            mContainer.removeAllViews();
            // The container is always refilled, with the placeholder when no view was built, so
            // the slot is never left empty after this point.
            mContainer.addView(preparedView == null ? InlineAdFactory.detached(mPseudoAdView) : preparedView);
        }
        if (preparedView != null) {
            if (mCurrentProviderUnit != null) {
                HashMap<String , Object> params = new HashMap<>();
                params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                // The provider id is sent as a string. For example, id 5 is sent as "5", while the
                // placement and block ids are passed through as they are.
                params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                params.put("block_id", mCurrentProviderUnit.getBlockId());

                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_show_ok", params);
                // onDisplayed and onWatched run only after the view is in the container and the
                // show event has been sent.
                onDisplayed(fakePlaceId);
                onWatched();
            }
            return CODE_SHOW_SUCCESS;
        } else {
            if (mCurrentProviderUnit != null) {
                HashMap<String , Object> params = new HashMap<>();
                params.put("placement_id", mCurrentProviderUnit.getPlacementId());
                params.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                params.put("block_id", mCurrentProviderUnit.getBlockId());
                // This is the event sent when the adapter had no usable view at show time, even
                // though a load had been reported.
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_preload_fail", params);
            }
            return CODE_SHOW_ERROR;
        }
    }


    private String getAdvertKey() {
        return "adv" + getPlaceId();
    }

    @Override
    public void onErrorLoad() {
        // The base class updates its own state first, and then the listener is told which place
        // failed.
        super.onErrorLoad();
        if (mListener != null) {
            mListener.onProviderFailed(getPlaceNamed());
        }
    }

    @Override
    public void onSuccessLoad(String networkName, String networkPlacementId) {
        // The base bookkeeping runs first, then the listener and the provider status event, and
        // finally showAdvert(""), so a load leads straight to display.
        super.onSuccessLoad(networkName, networkPlacementId);
        if (mListener != null) {
            mListener.onSuccessLoad(getPlaceNamed());
        }
        AdMediationProvider.getInstance()
                .sendEvent("update_ad_status", getPlaceNamed(), "loaded");
        showAdvert("");
    }

    @Override
    public boolean isAdLoaded() {
        // Answers from the base class's isLoaded state.
        return super.isLoaded();
    }


    /**
     * Dropping the container makes showAdvertByProvider return CODE_SHOW_ERROR until init supplies
     * a new one. The listener and the placeholder view are kept.
     */
    @Override
    public void destroy() {
        mContainer = null;
        mLastLoadedProviderId = 0;
    }

    @Override
    public String getPlaceNamed() {
        // This fixed name identifies the place in listener callbacks and in the update_ad_status
        // event. It is separate from getPlaceId, which comes from the Places entry.
        return "inline-nativ-chat";
    }
}
