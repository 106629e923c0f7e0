/*
 * Inflates the inline AdMob layout and copies the native ad's text, icon and media into its views.
 * It then registers those views with the NativeAdView before handing it the ad. It also records
 * the placement unit in InlineBaseViewHolder's shared static slot, so the last inline ad built
 * sets that value.
 */
package com.galbeto.core.ui.ads.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbeto.core.R;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class InlineAdmobViewHolder extends InlineBaseViewHolder {

    /**
     * Returns null unless adView is an AdMob NativeAd. The view is inflated without attaching it to
     * viewGroup, so the caller must add it to a parent.
     */
    public static View createAdView(Context context, ViewGroup viewGroup, Object adView, AdsProviderUnit providerUnit) {
        if (!(adView instanceof NativeAd)) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.inline_admob_ad, viewGroup, false);
        // Stored statically on the base class, so building any later inline ad replaces it.
        InlineBaseViewHolder.setProviderUnit(providerUnit);
        NativeAd nativeAd = (NativeAd) adView;
        // All views are looked up in the inflated tree. The layout must contain each id, or the
        // setters below fail on a null view.
        NativeAdView nativeAdView = view.findViewById(R.id.native_ad_view);
        TextView headline = view.findViewById(R.id.ad_inline_headline);
        TextView body = view.findViewById(R.id.ad_inline_body);
        TextView advertiser = view.findViewById(R.id.ad_inline_advertiser_name);
        Button callToAction = view.findViewById(R.id.ad_inline_btn_go);
        ImageView icon = view.findViewById(R.id.ad_inline_icon);
        MediaView media = view.findViewById(R.id.ad_inline_media);

        headline.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        advertiser.setText(nativeAd.getAdvertiser());
        callToAction.setText(nativeAd.getCallToAction());
        // An AdMob native ad may have no icon; the ImageView then keeps whatever the layout gives
        // it.
        if (nativeAd.getIcon() != null) icon.setImageDrawable(nativeAd.getIcon().getDrawable());
        // The MediaView renders the image or video of the ad's media content.
        media.setMediaContent(nativeAd.getMediaContent());

        // The views are registered before setNativeAd, which comes last.
        nativeAdView.setHeadlineView(headline);
        nativeAdView.setBodyView(body);
        nativeAdView.setAdvertiserView(advertiser);
        nativeAdView.setCallToActionView(callToAction);
        nativeAdView.setIconView(icon);
        nativeAdView.setMediaView(media);
        // From this call on, the SDK tracks impressions and clicks on the registered views.
        nativeAdView.setNativeAd(nativeAd);
        return view;
    }
}
