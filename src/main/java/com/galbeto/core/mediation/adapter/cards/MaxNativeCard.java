/*
 * Places a ready-made AppLovin MAX native ad view, taken from the adapter, into the container as a
 * card. No layout is inflated here. Only the view's call-to-action label and an optional shine
 * view are touched before and after it is added, and the shine animation restarts itself on each
 * end.
 */
package com.galbeto.core.mediation.adapter.cards;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.galbeto.core.R;
import com.galbeto.core.application.CoreApp;
import com.galbeto.core.mediation.base.AdsMediationAdapter;

public class MaxNativeCard extends NativeCard {
    public MaxNativeCard(Context context) {
        super(context);
    }

    public MaxNativeCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxNativeCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MaxNativeCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void bindViews(ViewGroup container, AdsMediationAdapter adAdapter) {
        MaxNativeAdView nativeAdView = adAdapter.getAd();
        // The ad view is sized to fill the container before it is added, so it takes the layout
        // params set here.
        nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (nativeAdView.getCallToActionButton() != null) {
            Button ctaButton=nativeAdView.getCallToActionButton();
            // A null or empty button label is replaced with the app's btn_go string, so the button
            // never shows blank.
            if (ctaButton.getText() == null || TextUtils.isEmpty(ctaButton.getText())) {
                ctaButton.setText(CoreApp.getAppContext().getString(R.string.btn_go));
            }
        }
        // The ad view becomes the container's child here. Nothing is removed first, so any views
        // already in the container stay in it.
        container.addView(nativeAdView);
        // The shine view is looked up inside the ad view, and the animation is skipped when the
        // ad's layout does not contain one.
        final View shine = nativeAdView.findViewById(R.id.shine);
        if (shine != null) {
            final Animation anim = AnimationUtils.loadAnimation(CoreApp.getAppContext(), R.anim.shine_left_right);
            shine.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (shine != null) {
                        shine.startAnimation(anim);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }
}
