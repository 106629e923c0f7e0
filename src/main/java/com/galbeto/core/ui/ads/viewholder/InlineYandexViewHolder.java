/*
 * Builds an inline view for a Yandex native ad. The inflated layout holds two ad views, one for
 * content ads and one for app-install ads. mountView hides both, then shows and binds the one that
 * matches the ad's type, and leaves both hidden for any other type. Each mount method looks up its
 * own child views, hands them to a NativeAdViewBinder and routes its button's clicks to the body
 * view. It then binds the ad and prints a binding failure instead of throwing.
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
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdType;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

/**
 * Static helpers only; the two mount methods share the feedback and domain view ids but use
 * separate headline, body, age, warning, sponsored and button ids.
 */
public class InlineYandexViewHolder extends InlineBaseViewHolder {

    /**
     * Returns null unless ad is a Yandex NativeAd. Unlike the other holders, this path does
     * not call setProviderUnit.
     */
    public static View createAdView(Context context, ViewGroup viewGroup, Object ad, AdsProviderUnit providerUnit) {
        if (!(ad instanceof NativeAd)) {
            return null;
        }
        // providerUnit is not read anywhere on this path.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_inline_ad_yandex_native, viewGroup, false);
        mountView(view, (NativeAd) ad);
        return view;
    }

    private static void mountView(View view, NativeAd nativeAd) {
        NativeAdView appInstallAdView = view.findViewById(R.id.ad_inline_app_install_ad_view);
        NativeAdView contentAdView = view.findViewById(R.id.ad_inline_content_ad_view);

        // Both views are hidden first, so only the branch below decides which one shows; an ad of
        // any other type leaves the inline view blank.
        appInstallAdView.setVisibility(View.GONE);
        contentAdView.setVisibility(View.GONE);

        // CONTENT goes to the layout built around a media view, and APP_INSTALL goes to the one
        // built around an icon.
        if (nativeAd.getAdType() == NativeAdType.CONTENT) {
            mountContentAd(view, contentAdView, nativeAd);
        } else if (nativeAd.getAdType() == NativeAdType.APP_INSTALL) {
            mountAppInstallAd(view, appInstallAdView, nativeAd);
        }

    }

    private static void mountContentAd(View view, NativeAdView nativeAdView, NativeAd nativeAd) {
        TextView mHeader = view.findViewById(R.id.ad_inline_content_headline);
        TextView mBodyView = view.findViewById(R.id.ad_inline_content_body);
        MediaView mMedia = view.findViewById(R.id.ad_inline_content_media);
        TextView mAge = view.findViewById(R.id.ad_inline_content_age);
        TextView mWarning = view.findViewById(R.id.ad_inline_content_warning);
        TextView mSponsored = view.findViewById(R.id.ad_inline_content_sponsored);
        Button mBtnGo = view.findViewById(R.id.ad_inline_content_btn_go);
        ImageView feedback = view.findViewById(R.id.ad_feedback_view);
        TextView domain = view.findViewById(R.id.ad_inline_content_domain);
        // Shown before binding, so this view stays visible even if bindNativeAd fails below.
        nativeAdView.setVisibility(View.VISIBLE);

        // The content binder gets a media view but neither an icon view nor a call-to-action view;
        // the button is wired by hand below instead.
        NativeAdViewBinder binder = new NativeAdViewBinder.Builder(nativeAdView)
                .setTitleView(mHeader)
                .setBodyView(mBodyView)
                .setMediaView(mMedia)
                .setAgeView(mAge)
                .setWarningView(mWarning)
                .setSponsoredView(mSponsored)
                .setFeedbackView(feedback)
                .setDomainView(domain)
                .build();

        if (mBtnGo != null) {
            // A tap on the button is replayed as a click on the body view that the binder
            // received, so the button acts as a second way to click the body.
            mBtnGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mBodyView.performClick();
                }
            });
        }

        try {
            // A NativeAdException from binding is only printed, so the content view stays visible
            // whether or not the ad was bound.
            nativeAd.bindNativeAd(binder);
        } catch (NativeAdException e) {
            e.printStackTrace();
        }
    }

    private static void mountAppInstallAd(View view, NativeAdView nativeAdView, NativeAd nativeAd) {
        TextView mHeader = view.findViewById(R.id.ad_inline_appinstall_headline);
        TextView mBodyView = view.findViewById(R.id.ad_inline_appinstall_body);
        ImageView mIcon= view.findViewById(R.id.ad_inline_appinstall_icon);
        TextView mAge = view.findViewById(R.id.ad_inline_appinstall_age);
        TextView mWarning = view.findViewById(R.id.ad_inline_appinstall_warning);
        TextView mSponsored = view.findViewById(R.id.ad_inline_appinstall_sponsored);
        Button mBtnGo = view.findViewById(R.id.ad_inline_appinstall_btn_go);
        ImageView feedback = view.findViewById(R.id.ad_feedback_view);
        // The feedback and domain views are looked up with the same ids that mountContentAd uses,
        // searched across the whole inflated view.
        TextView domain = view.findViewById(R.id.ad_inline_content_domain);
        nativeAdView.setVisibility(View.VISIBLE);

        // Unlike the content binder, this one also receives the button as the call-to-action view,
        // and an icon view takes the place of the media view.
        NativeAdViewBinder binder = new NativeAdViewBinder.Builder(nativeAdView)
                .setTitleView(mHeader)
                .setBodyView(mBodyView)
                .setIconView(mIcon)
                .setAgeView(mAge)
                .setWarningView(mWarning)
                .setSponsoredView(mSponsored)
                .setCallToActionView(mBtnGo)
                .setFeedbackView(feedback)
                .setDomainView(domain)
                .build();

        if (mBtnGo != null) {
            // Same forwarding as in mountContentAd: a button tap is replayed as a click on the
            // body view.
            mBtnGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mBodyView.performClick();
                }
            });
        }

        try {
            // A binding failure is printed and swallowed, leaving the app-install view visible.
            nativeAd.bindNativeAd(binder);
        } catch (NativeAdException e) {
            e.printStackTrace();
        }
    }
}
