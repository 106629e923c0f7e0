// Stand-in for the Google Mobile Ads SDK (AdMob): a banner view. A load with a non-blank unit id shows
// a coloured banner whose text names the unit; the impression (with its paid event) is recorded once
// the loaded banner is attached to a window.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private OnPaidEventListener mOnPaidEventListener;
    private ResponseInfo mResponseInfo;
    private boolean mImpressionRecorded;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mOnPaidEventListener = listener;
    }

    /**
     * Null until an ad has loaded.
     */
    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    /**
     * The request is ignored and the banner is built locally; the SDK instead fetches the creative
     * over the network.
     */
    public void loadAd(AdRequest request) {
        final String unitId = mAdUnitId;
        mMainHandler.post(() -> {
            if (unitId == null || unitId.trim().isEmpty()) {
                mResponseInfo = null;
                if (mAdListener != null) mAdListener.onAdFailedToLoad(LoadAdError.forBlankUnit());
                return;
            }
            TextView banner = new TextView(getContext());
            banner.setText("AdMob banner: " + unitId);
            banner.setGravity(Gravity.CENTER);
            banner.setTextColor(Color.WHITE);
            banner.setBackgroundColor(Color.HSVToColor(new float[]{Math.floorMod(unitId.hashCode(), 360), 0.6f, 0.7f}));
            banner.setOnClickListener(v -> {
                if (mAdListener != null) mAdListener.onAdClicked();
            });
            // A missing size falls back to wrap-content here, whereas the SDK requires the ad size
            // to be set before loadAd and throws IllegalStateException otherwise.
            int height = mAdSize == null ? LayoutParams.WRAP_CONTENT
                    : (int) (mAdSize.mHeightDp * getResources().getDisplayMetrics().density);
            removeAllViews();
            addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            mResponseInfo = new ResponseInfo(ResponseInfo.ADMOB_ADAPTER);
            mImpressionRecorded = false;
            if (mAdListener != null) mAdListener.onAdLoaded();
            if (isAttachedToWindow()) recordImpression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mResponseInfo != null) recordImpression();
    }

    private void recordImpression() {
        if (mImpressionRecorded) return;
        mImpressionRecorded = true;
        final AdValue value = AdValue.forUnit(mAdUnitId);
        mMainHandler.post(() -> {
            if (mAdListener != null) mAdListener.onAdImpression();
            if (mOnPaidEventListener != null) mOnPaidEventListener.onPaidEvent(value);
        });
    }

    public void destroy() {
        removeAllViews();
        mAdListener = null;
        mOnPaidEventListener = null;
        mResponseInfo = null;
    }
}
