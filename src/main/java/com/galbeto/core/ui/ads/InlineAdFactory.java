/*
 * Maps a mediation provider and its loaded ad object to a view ready to be added to an inline
 * container. Native providers delegate to per-network view holders that inflate and bind a layout.
 * Banner providers already deliver a view, which is only removed from any earlier parent. The Bigo
 * and banner branches check the ad's runtime type before casting and return null on a mismatch.
 */
package com.galbeto.core.ui.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.galbeto.core.ui.ads.viewholder.InlineAdmobViewHolder;
import com.galbeto.core.ui.ads.viewholder.InlineBigoNativeViewHolder;
import com.galbeto.core.ui.ads.viewholder.InlineFacebookViewHolder;
import com.galbeto.core.ui.ads.viewholder.InlineMyTargetViewHolder;
import com.galbeto.core.ui.ads.viewholder.InlineYandexViewHolder;

import sg.bigo.ads.api.BannerAd;
import sg.bigo.ads.api.NativeAd;

/**
 * Builds the view of an inline ad for the inline places: native ads go through their view holders,
 * banner ads are views already.
 */
public class InlineAdFactory {

    /**
     * Null when the ad is null or not of the provider's type.
     */
    public static View createView(AdsMediationBase.Providers provider, Context context, ViewGroup container, Object ad, AdsProviderUnit unit) {
        if (ad == null) return null;
        switch (provider) {
            case YANDEX_NATIVE:
                return InlineYandexViewHolder.createAdView(context, container, ad, unit);
            case MY_TARGET_NATIVE:
                return InlineMyTargetViewHolder.createAdView(context, container, ad, unit);
            case FACEBOOK_NATIVE:
                return InlineFacebookViewHolder.createAdView(context, container, ad, unit);
            case ADMOB_NATIVE:
                return InlineAdmobViewHolder.createAdView(context, container, ad, unit);
            case BIGO_NATIVE:
                // Checked here because the holder's factory takes a typed Bigo NativeAd.
                return ad instanceof NativeAd ? InlineBigoNativeViewHolder.Companion.createView(context, container, (NativeAd) ad, unit) : null;
            case BIGO_BANNER:
                // A Bigo banner hands out its view through adView(), which is then detached like
                // the other banners.
                return ad instanceof BannerAd ? detached(((BannerAd) ad).adView()) : null;
            case ADMOB_BANNER:
            case MAX_INLINE:
            case MAX_NATIVE:
            case MINTEGRAL_BANNER:
            case UNITY_BANNER:
                // For these providers the ad object is the banner view itself, so the view is
                // reused rather than built.
                return ad instanceof View ? detached((View) ad) : null;
            default:
                // Any other provider gets no view.
                return null;
        }
    }

    /**
     * The view without its previous parent, so the caller can add it to the container.
     */
    public static View detached(View view) {
        // A view still attached to an earlier container would make the caller's addView throw. A
        // null view passes through unchanged.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
