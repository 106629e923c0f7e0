/*
 * Runs the bottom inline ad slot through one shared instance. It remembers the host container,
 * picks an adapter for the currently selected provider unit and turns that adapter's ad into a
 * view through InlineAdFactory. The view replaces the container's content, and an inflated
 * placeholder is used whenever no ad view can be built. init must run before any show, because
 * showAdvertByProvider refuses to work without the container that init stores; destroy clears it
 * again. Each show attempt reports its outcome to the statistics and metrics managers and to the
 * base class callbacks, and a successful load goes straight on to the inherited showAdvert.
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
import com.galbeto.core.utils.statistics.Statistic;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.google.android.gms.ads.AdView;
import com.mbridge.msdk.out.MBBannerView;
import com.unity3d.services.banners.BannerView;
import com.yandex.mobile.ads.nativeads.NativeAd;

import java.util.HashMap;
import java.util.List;

import sg.bigo.ads.api.BannerAd;

/**
 * Works on state kept by the mediation base: mProvidersInfo, mCurrentProviderUnit,
 * mCurrentAdsAdapter, mAvailableProviders and mContext are all read or written here.
 */
public class AdsInlineMediationFeed extends AdsMediationBase implements IMediationPlaceable {

    /**
     * Starts at 0 and is set back to 0 by destroy; nothing else in this class writes it.
     */
    private int mLastLoadedProviderId = 0;
    /**
     * Receives onProviderFailed and onSuccessLoad with the place name; while it is null, load
     * outcomes reach only the base class.
     */
    private OnAdStateListener mListener;
    /**
     * Set by init and cleared by destroy; while it is null, showAdvertByProvider returns
     * CODE_SHOW_ERROR.
     */
    private ViewGroup mContainer;
    /**
     * Inflated once and then reused for every container and every show, which is why it is
     * detached from any old parent before each add.
     */
    private View mPseudoAdView;
    /**
     * Created on the first getInstance call and kept for the life of the process; destroy does not
     * clear it.
     */
    private static AdsInlineMediationFeed mInstance;

    /**
     * Private, so instances come only from getInstance.
     */
    private AdsInlineMediationFeed() {
    }

    @Override
    public void setAdStateListener(OnAdStateListener listener) {
        mListener = listener;
    }

    @Override
    public String getPlaceId() {
        // Also sent as placement_string_real in the view-error event.
        return Places.INLINE_BOTTOM.getId();
    }

    @Override
    public List<Integer> setAvailableProviders() {
        // The list is cleared first so repeated calls do not stack duplicate ids. The base's own
        // list object is returned holding these ten ids in this order.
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

    public static AdsInlineMediationFeed getInstance() {
        // Lazy creation: the first caller builds the instance and later callers share it, along
        // with its container, listener and placeholder.
        if (mInstance == null) {
            mInstance = new AdsInlineMediationFeed();
        }

        return mInstance;
    }

    @Override
    public void init(Context context, BaseActivity activity, ViewGroup containerView) {
        // The base init runs first so the context is in place before the container is stored.
        super.init(context, activity);
        mContainer = containerView;

        // The placeholder is inflated only if none exists yet. Passing false keeps it unattached,
        // and the container serves only to supply layout parameters.
        if (mPseudoAdView == null) {
            mPseudoAdView = LayoutInflater.from(context).inflate(R.layout.fragment_inline_ad_placeholder, mContainer, false);
        }
    }

    @Override
    public void showPseudoView(Context context, ViewGroup container) {
        // A null container makes this a no-op, and no placeholder is inflated.
        if (container == null) {
            return;
        }

        if (mPseudoAdView == null) {
            mPseudoAdView = LayoutInflater.from(context).inflate(R.layout.fragment_inline_ad_placeholder, container, false);
        }

        // Clears any earlier ad or placeholder so the slot holds exactly one child; the shared
        // placeholder is taken from any other parent first.
        container.removeAllViews();
        container.addView(InlineAdFactory.detached(mPseudoAdView));
    }

    @Override
    protected void setCurrentAdapterByProvider() {
        // With no provider info or no selected unit, mCurrentAdsAdapter keeps whatever it held
        // before.
        if (mProvidersInfo.isEmpty()
                || mCurrentProviderUnit == null) {
            return;
        }

        Providers providerType = Providers.getById(mCurrentProviderUnit.getProviderId());

        // Six providers reuse a shared adapter from getInstance, while the other five get a fresh
        // adapter on every call. A provider type with no case here leaves the previous adapter in
        // place.
        switch (providerType) {
            case YANDEX_NATIVE:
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
        // Returns CODE_SHOW_ERROR without touching the container when init has not run, destroy has
        // cleared the container, or no unit or adapter is selected.
        if (mCurrentProviderUnit == null
                || mContainer == null) {
            return CODE_SHOW_ERROR;
        }

        if (mCurrentAdsAdapter == null) {
            return CODE_SHOW_ERROR;
        }

        View adView = null;
        // Each case reads the adapter's ad into the type its network uses and passes it, along
        // with the provider type and unit, to InlineAdFactory.createView.
        Providers providerType = Providers.getById(mCurrentProviderUnit.getProviderId());

        switch (providerType) {
            // The four native and AdMob cases check the ad for null before building. A null ad
            // leaves adView null, so the code reaches the placeholder and failure path below.
            case YANDEX_NATIVE:
                NativeAd yaAd = mCurrentAdsAdapter.getAd();
                if(yaAd != null) {
                    adView = InlineAdFactory.createView(providerType, mContext, mContainer, yaAd, mCurrentProviderUnit);
                }
                break;
            case MY_TARGET_NATIVE:
                com.my.target.nativeads.NativeAd myTargetAd = mCurrentAdsAdapter.getAd();
                if(myTargetAd != null) {
                    adView = InlineAdFactory.createView(providerType, mContext, mContainer, myTargetAd, mCurrentProviderUnit);
                }
                break;
            case ADMOB_NATIVE:
                com.google.android.gms.ads.nativead.NativeAd admobAd = mCurrentAdsAdapter.getAd();
                if(admobAd != null) {
                    adView = InlineAdFactory.createView(providerType, mContext, mContainer, admobAd, mCurrentProviderUnit);
                }
                break;
            case ADMOB_BANNER:
                AdView admobBannerAd = mCurrentAdsAdapter.getAd();
                if(admobBannerAd != null) {
                    adView = InlineAdFactory.createView(providerType, mContext, mContainer, admobBannerAd, mCurrentProviderUnit);
                }
                break;
            // Unlike the other native providers, a missing Facebook ad returns CODE_SHOW_ERROR at
            // once. The container is left as it was and no failure is reported.
            case FACEBOOK_NATIVE:
                com.facebook.ads.NativeAd facebookAd = mCurrentAdsAdapter.getAd();
                if(facebookAd != null) {
                    adView = InlineAdFactory.createView(providerType, mContext, mContainer, facebookAd, mCurrentProviderUnit);
                } else {
                    return CODE_SHOW_ERROR;
                }
                break;
            // These cases hand the ad to the factory without a null check, so whether the show
            // succeeds depends only on the view the factory returns.
            case MAX_INLINE:
                MaxAdView maxAdView = mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(providerType, mContext, mContainer, maxAdView, mCurrentProviderUnit);
                break;
            case MAX_NATIVE:
                MaxNativeAdView maxInlineAdView = mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(providerType, mContext, mContainer, maxInlineAdView, mCurrentProviderUnit);
                break;
            case MINTEGRAL_BANNER:
                MBBannerView mintegralAdView = mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(providerType, mContext, mContainer, mintegralAdView, mCurrentProviderUnit);
                break;
            case UNITY_BANNER:
                BannerView unityBanner = mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(providerType, mContext, mContainer, unityBanner, mCurrentProviderUnit);
                // The Unity banner is reported as shown right after its view is created
                if (adView != null) onShown();
                break;
            case BIGO_BANNER:
                BannerAd bigoBanner = mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(providerType, mContext, mContainer, bigoBanner, mCurrentProviderUnit);
                break;
            case BIGO_NATIVE:
                sg.bigo.ads.api.NativeAd bigoNative = mCurrentAdsAdapter.getAd();
                adView = InlineAdFactory.createView(providerType, mContext, mContainer, bigoNative, mCurrentProviderUnit);
                break;
            // Provider types not listed here return CODE_SHOW_ERROR before the container is
            // touched, so no placeholder is shown and no failure is reported.
            default:
                return CODE_SHOW_ERROR;
        }

        if(mContainer != null) {
            mContainer.removeAllViews();
            // On every path that reaches here the container's previous content is replaced. If no
            // ad view was built, the placeholder is shown instead, so the slot is never left
            // empty; it is taken from an earlier container first.
            mContainer.addView(adView != null ? adView : InlineAdFactory.detached(mPseudoAdView));
        }

        // A null ad, or a null view from the factory, ends up here. It is reported as a display
        // failure and returns CODE_SHOW_ERROR. The view-error event needs a placement id, but the
        // metrics event is sent even when that id is null.
        if (adView == null) {
            onDisplayFailed();

            // The view-error event is only added when the unit has a placement id. It records the
            // place id and the provider id as a string.
            if (mCurrentProviderUnit != null && mCurrentProviderUnit.getPlacementId() != null) {
                HashMap<String, String> event = new HashMap<>();
                event.put("name", "advert_view_error");
                event.put("placement_id", mCurrentProviderUnit.getPlacementId());
                event.put("placement_string_real", getPlaceId());
                event.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                Statistic.getInstance().addEventV3(event);
            }

            if (mCurrentProviderUnit != null) {
                // The block id and placement id are put into the map as they are, even if null.
                // The provider id is converted to a string.
                HashMap<String, Object> data = new HashMap<>();
                data.put("placement_id", mCurrentProviderUnit.getPlacementId());
                data.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
                data.put("block_id", mCurrentProviderUnit.getBlockId());
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_preload_fail", data);
            }

            return CODE_SHOW_ERROR;
        }

        // On success the metrics event is sent first, then onDisplayed with the given fakePlaceId,
        // then onWatched. The Unity case has already called onShown before reaching this point.
        if (mCurrentProviderUnit != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("placement_id", mCurrentProviderUnit.getPlacementId());
            data.put("provider_id", String.valueOf(mCurrentProviderUnit.getProviderId()));
            data.put("block_id", mCurrentProviderUnit.getBlockId());
            MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "placement_show_ok", data);

            onDisplayed(fakePlaceId);
            onWatched();
        }

        return CODE_SHOW_SUCCESS;
    }

    private String getAdvertKey() {
        return "adv" + getPlaceId();
    }

    @Override
    public void onErrorLoad() {
        // Base handling runs first, and then the listener is told about the failure under
        // "inline_bottom_bar".
        super.onErrorLoad();

        if (mListener != null) {
            mListener.onProviderFailed(getPlaceNamed());
        }
    }

    @Override
    public void onSuccessLoad(String networkName, String networkPlacementId) {
        // The base records the network name and placement first. The listener and the provider
        // status event follow, and the show comes last.
        super.onSuccessLoad(networkName, networkPlacementId);

        if (mListener != null) {
            mListener.onSuccessLoad(getPlaceNamed());
        }

        // Broadcasts the status "loaded" for this place through the shared AdMediationProvider.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", getPlaceNamed(), "loaded");
        // A successful load is shown at once with an empty fakePlaceId. The listener and the
        // status event are notified first.
        showAdvert("");
    }

    @Override
    public boolean isAdLoaded() {
        // Answers from the base class's own loaded flag.
        return super.isLoaded();
    }

    @Override
    public void destroy() {
        // Only the container reference and the counter are reset. The placeholder, listener,
        // adapter and selected unit stay, so a later init with a new container is enough to show
        // again.
        mContainer = null;
        mLastLoadedProviderId = 0;
    }

    @Override
    public String getPlaceNamed() {
        // This fixed name is used for listener callbacks and status events. It is kept separate
        // from getPlaceId, which comes from Places.INLINE_BOTTOM.
        return "inline_bottom_bar";
    }
}
