/*
 * Builds an inline view for a myTarget native ad. createAdView accepts only a myTarget NativeAd,
 * inflates the layout without attaching it, passes the provider unit to the base class and calls
 * mountView. mountView reads the ad's promo banner and shows the container. It then copies each
 * non-null banner field into its view and loads the banner bitmap through Glide with center
 * cropping. Last, it registers the container with the ad, adding the call-to-action button as a
 * clickable view only when the button got text.
 */
package com.galbeto.core.ui.ads.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galbeto.core.R;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.mediation.model.AdsProviderUnit;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.ArrayList;

/**
 * Static helpers only; the layout ids looked up here must exist in the myTarget inline layout.
 */
public class InlineMyTargetViewHolder extends InlineBaseViewHolder {

    /**
     * Returns null unless ad is a myTarget NativeAd. The inflated view is not attached to
     * viewGroup.
     */
    public static View createAdView(Context context, ViewGroup viewGroup, Object ad, AdsProviderUnit providerUnit) {
        if (!(ad instanceof NativeAd)) {
            return null;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_inline_ad_mytarget_native, viewGroup, false);
        InlineBaseViewHolder.setProviderUnit(providerUnit);
        mountView(view, (NativeAd) ad);
        return view;
    }

    private static void mountView(View view, NativeAd nativeAd) {
        TextView mHeader = view.findViewById(R.id.ad_inline_headline);
        TextView mBodyView = view.findViewById(R.id.ad_inline_body);
        ImageView mMedia = view.findViewById(R.id.ad_inline_media);
        TextView mAge = view.findViewById(R.id.ad_inline_age);
        Button mBtnGo = view.findViewById(R.id.ad_inline_btn_go);
        RelativeLayout adContainer = view.findViewById(R.id.ad_inline_layout_container);

        if (nativeAd == null) return;
        // Without a banner there is nothing to show, so the container keeps its layout visibility
        // and the ad is never registered.
        NativePromoBanner nativePromoBanner = nativeAd.getBanner();
        if (nativePromoBanner == null) {
            return;
        }

        // Made visible only once a banner is confirmed, so an ad without content leaves the
        // container as the layout declares it.
        adContainer.setVisibility(View.VISIBLE);
        // Each field is written only when both the view and the banner value exist, so a missing
        // value keeps whatever text the layout provides.
        if (mAge != null && nativePromoBanner.getAgeRestrictions() != null) {
            mAge.setText(nativePromoBanner.getAgeRestrictions());
        }
        if (mHeader != null && nativePromoBanner.getTitle() != null) {
            mHeader.setText(nativePromoBanner.getTitle());
        }
        if (mBodyView != null && nativePromoBanner.getDescription() != null) {
            mBodyView.setText(nativePromoBanner.getDescription());
        }

        // prepare image
        if (nativePromoBanner.getImage() != null && mMedia != null) {
            try {
                // Glide gets the application context rather than the view's context, so the load
                // is not tied to the hosting activity's lifecycle; a NullPointerException on this
                // chain is printed and the image view is left unchanged.
                Glide.with(CoreApp.getAppContext()).load(nativePromoBanner.getImage().getBitmap()).centerCrop().into(mMedia);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }

        // For example, a banner with CTA text puts the button in this list and registers it as
        // clickable; a banner without CTA text leaves the list empty, and the else branch
        // registers the container alone.
        ArrayList<View> clickableViews = new ArrayList<>();
        if (mBtnGo != null && nativePromoBanner.getCtaText() != null) {
            mBtnGo.setText(nativePromoBanner.getCtaText());
            clickableViews.add(mBtnGo);
        }

        if (clickableViews.size() > 0) {
            nativeAd.registerView(adContainer, clickableViews);
        } else {
            nativeAd.registerView(adContainer);
        }
    }

}
