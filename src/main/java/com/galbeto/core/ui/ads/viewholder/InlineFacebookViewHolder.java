/*
 * Turns a mediated ad object into an inline Facebook native ad view. createAdView rejects anything
 * that is not a Facebook NativeAd, inflates the inline layout unattached, passes the provider unit
 * to InlineBaseViewHolder and hands off to mountView. mountView looks up the layout's views and
 * detaches the ad from any earlier view. It then fills the text fields and the ad-options control,
 * and finally registers the container, media, icon and clickable views with the ad so the library
 * can handle impressions and clicks.
 */
package com.galbeto.core.ui.ads.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galbeto.core.R;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers and keeps no instance state; callers use createAdView directly.
 */
public class InlineFacebookViewHolder extends InlineBaseViewHolder {

    /**
     * Returns null unless ad is a Facebook NativeAd. The view is inflated without attaching it
     * to viewGroup, so the caller must add it to a parent.
     */
    public static View createAdView(Context context, ViewGroup viewGroup, Object ad, AdsProviderUnit providerUnit) {
        if (!(ad instanceof NativeAd)) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.inline_facebook_ad, viewGroup, false);

        // The provider unit reaches the base class before the ad is bound to the view.
        InlineBaseViewHolder.setProviderUnit(providerUnit);
        mountView(view, (NativeAd) ad, context);
        return view;
    }

    private static void mountView(View view, NativeAd nativeAd, Context context) {
        NativeAdLayout adContainer = view.findViewById(R.id.ad_inline_layout_container);
        LinearLayout adChoicesContainer = view.findViewById(R.id.ad_choices_container);
        TextView mHeader = view.findViewById(R.id.ad_inline_headline);
        TextView mBodyView = view.findViewById(R.id.ad_inline_body);
        TextView mAdvertiserName = view.findViewById(R.id.ad_inline_advertiser_name);
        TextView mSponsored = view.findViewById(R.id.ad_inline_sponsored);
        MediaView mMedia = view.findViewById(R.id.ad_inline_media);
        TextView mAge = view.findViewById(R.id.ad_inline_age);
        Button mBtnGo = view.findViewById(R.id.ad_inline_btn_go);
        MediaView mAdIcon = view.findViewById(R.id.ad_inline_icon);

        if (nativeAd == null) return;

        // Drops any binding the ad holds from an earlier mount, so the same ad object can be bound
        // again to this newly inflated view.
        nativeAd.unregisterView();

        // Add the AdOptionsView
        if (adChoicesContainer != null) {
            // The options control is tied to adContainer, the same layout that is later registered
            // for interaction.
            AdOptionsView adOptionsView = new AdOptionsView(context, nativeAd, adContainer, AdOptionsView.Orientation.HORIZONTAL, 24);
            // Cleared first so mounting into a reused container does not stack a second options
            // control next to the first.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);
        }
        if (mHeader != null) {
            // The headline shows the advertiser name, while the advertiser-name field below gets
            // the social-context text; the mapping follows the calls, not the view ids.
            mHeader.setText(nativeAd.getAdvertiserName());
        }
        if (mBodyView != null) {
            mBodyView.setText(nativeAd.getAdBodyText());
        }
        if (mAdvertiserName != null) {
            mAdvertiserName.setText(nativeAd.getAdSocialContext());
        }
        if (mSponsored != null) {
            mSponsored.setText(nativeAd.getSponsoredTranslation());
        }
        if (mBtnGo != null) {
            mBtnGo.setText(nativeAd.getAdCallToAction());
        }

        // Only the headline and the call-to-action button are listed as clickable; media and icon
        // go to the registration call as their own arguments.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(mHeader);
        clickableViews.add(mBtnGo);
        // Registration comes last, after every text is set, and binds the ad to adContainer with
        // its media and icon views.
        nativeAd.registerViewForInteraction(adContainer, mMedia, mAdIcon, clickableViews);
    }

}
