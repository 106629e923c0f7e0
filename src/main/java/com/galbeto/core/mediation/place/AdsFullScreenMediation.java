/*
 * A place backed by AdsMediationBase for one Places value. Both its id and its name are that
 * value's id, so lookups by name and by id agree. It enables a fixed provider list, ignores
 * containers, and passes the base's load callbacks on to an optional OnAdStateListener after the
 * base has handled them.
 */
package com.galbeto.core.mediation.place;

import android.content.Context;
import android.view.ViewGroup;

import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.base.OnAdStateListener;
import com.galbeto.core.ui.base.BaseActivity;

import java.util.List;

/**
 * A full-screen ad place (interstitial, rewarded, native screen or feed card), one per Places value.
 * Loading and showing are AdsMediationBase's; this class names the place and tells its listener of
 * load successes and provider failures.
 */
public class AdsFullScreenMediation extends AdsMediationBase implements IMediationPlaceable {
    private final Places mPlace;
    private OnAdStateListener mListener;

    public AdsFullScreenMediation(Places place) {
        mPlace = place;
    }

    @Override
    public String getPlaceId() {
        return mPlace.getId();
    }

    @Override
    public String getPlaceNamed() {
        // Because the name equals the id, getMediationPlacementId returns this place's name
        // unchanged.
        return mPlace.getId();
    }

    /**
     * The providers showAdvertByProvider can show.
     */
    @Override
    public List<Integer> setAvailableProviders() {
        // The list is cleared first so repeated calls do not add duplicates; the base's own list
        // is returned, not a copy.
        mAvailableProviders.clear();
        for (Providers provider : new Providers[]{Providers.YANDEX_NATIVE, Providers.MY_TARGET_NATIVE,
                Providers.FACEBOOK_NATIVE, Providers.YANDEX_INTERSTETIAL, Providers.FACEBOOK_INTERSTITIAL,
                Providers.ADMOB_INTERSTITIAL, Providers.ADMOB_NATIVE, Providers.ADMOB_CARDS_NATIVE,
                Providers.MAX_CARDS_NATIVE, Providers.MAX_INTERSTITIAL, Providers.MAX_REWARD,
                Providers.MINTEGRAL_INT, Providers.UNITY_INT, Providers.BIGO_INT, Providers.BIGO_NATIVE}) {
            mAvailableProviders.add(provider.getId());
        }
        return mAvailableProviders;
    }

    @Override
    public void setAdStateListener(OnAdStateListener listener) {
        mListener = listener;
    }

    /**
     * A full-screen place has no container.
     */
    @Override
    public void init(Context context, BaseActivity activity, ViewGroup container) {
        // The container is dropped and the two-argument init of the base runs.
        init(context, activity);
    }

    /**
     * Full-screen places have no placeholder view.
     */
    @Override
    public void showPseudoView(Context context, ViewGroup container) {
    }

    @Override
    public boolean isAdLoaded() {
        return isLoaded();
    }

    /**
     * There is nothing to release, so clearMediations only drops the place from its map.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void onSuccessLoad(String networkName, String networkPlacementId) {
        // The base handles the result first, and then the listener is told the place's name.
        super.onSuccessLoad(networkName, networkPlacementId);
        if (mListener != null) {
            mListener.onSuccessLoad(getPlaceNamed());
        }
    }

    @Override
    public void onErrorLoad() {
        // The base runs its failure handling first, and then the listener hears that the provider
        // failed for this place.
        super.onErrorLoad();
        if (mListener != null) {
            mListener.onProviderFailed(getPlaceNamed());
        }
    }
}
