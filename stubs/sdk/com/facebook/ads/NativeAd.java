// Stand-in for the Facebook Audience Network SDK: a native ad. registerViewForInteraction puts the ad's image and
// icon into the MediaViews, wires clicks on the given views to the listener and logs the impression once;
// unregisterView undoes the click wiring.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NativeAd extends NativeAdBase {
    private final List<View> mRegisteredViews = new ArrayList<>();
    private boolean mImpressionLogged;

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView, List<View> clickableViews) {
        unregisterView();
        if (mediaView != null) mediaView.setImage(mImage);
        if (adIconView != null) adIconView.setImage(mIcon);
        for (View clickable : clickableViews) {
            if (clickable == null) continue;
            clickable.setOnClickListener(v -> mMainHandler.post(() -> {
                if (mListener != null) mListener.onAdClicked(this);
            }));
            mRegisteredViews.add(clickable);
        }
        // One impression per ad, however often it is registered.
        if (mImpressionLogged) return;
        mImpressionLogged = true;
        mMainHandler.post(() -> {
            if (mListener != null) mListener.onLoggingImpression(this);
        });
    }

    @Override
    public void unregisterView() {
        for (View view : mRegisteredViews) {
            view.setOnClickListener(null);
        }
        mRegisteredViews.clear();
    }
}
