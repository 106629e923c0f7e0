// Stand-in for the myTarget SDK: a native ad for one slot. load() gives a banner built from a positive slot id
// and reports "no ad" for any other; registerView wires clicks on the given views to the listener and reports
// the show once. Listener calls are posted to the main looper.
package com.my.target.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.Collections;
import java.util.List;

public class NativeAd {
    private final int mSlotId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private NativeAdListener mListener;
    private NativePromoBanner mBanner;
    private boolean mShown;

    public NativeAd(int slotId, Context context) {
        mSlotId = slotId;
    }

    public void setListener(NativeAdListener listener) {
        mListener = listener;
    }

    public void load() {
        mMainHandler.post(() -> {
            if (mSlotId <= 0) {
                if (mListener != null) mListener.onNoAd("No ad for slot " + mSlotId, this);
                return;
            }
            mBanner = new NativePromoBanner(mSlotId);
            if (mListener != null) mListener.onLoad(mBanner, this);
        });
    }

    public NativePromoBanner getBanner() {
        return mBanner;
    }

    public void registerView(View view, List<View> clickableViews) {
        for (View clickable : clickableViews) {
            if (clickable == null) continue;
            clickable.setOnClickListener(v -> mMainHandler.post(() -> {
                if (mListener != null) mListener.onClick(this);
            }));
        }
        // The show is reported once per ad, however often its views are registered.
        if (mShown) return;
        // The show is reported as soon as the view is registered here, while the real SDK waits
        // until the registered view is visible on screen.
        mShown = true;
        mMainHandler.post(() -> {
            if (mListener != null) mListener.onShow(this);
        });
    }

    public void registerView(View view) {
        registerView(view, Collections.singletonList(view));
    }

    public interface NativeAdListener {
        void onLoad(NativePromoBanner banner, NativeAd nativeAd);

        void onNoAd(String reason, NativeAd nativeAd);

        void onClick(NativeAd nativeAd);

        void onShow(NativeAd nativeAd);
    }
}
