// Stand-in for the AppLovin MAX SDK: a banner view. A load with a non-blank unit id shows a coloured
// banner whose text names the unit; the revenue is reported once the loaded banner is attached to a
// window. Callbacks arrive on the main looper.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

/**
 * Shows a local coloured TextView and loads only once per loadAd call, unlike the real MAX banner,
 * which shows mediated network creatives and refreshes itself by default.
 */
public class MaxAdView extends FrameLayout {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private MaxAdViewAdListener mListener;
    private MaxAdRevenueListener mRevenueListener;
    private MaxAd mAd;
    private boolean mRevenueReported;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        mAdUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        mListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        mRevenueListener = listener;
    }

    public void loadAd() {
        mMainHandler.post(() -> {
            if (mAdUnitId == null || mAdUnitId.trim().isEmpty()) {
                if (mListener != null) mListener.onAdLoadFailed(mAdUnitId, MaxError.forBlankUnit());
                return;
            }
            final MaxAd ad = new MaxAd(mAdUnitId, MaxAdFormat.BANNER);
            TextView banner = new TextView(getContext());
            banner.setText("MAX banner: " + mAdUnitId);
            banner.setGravity(Gravity.CENTER);
            banner.setTextColor(Color.WHITE);
            banner.setBackgroundColor(Color.HSVToColor(new float[]{Math.floorMod(mAdUnitId.hashCode(), 360), 0.6f, 0.7f}));
            banner.setOnClickListener(v -> mMainHandler.post(() -> {
                if (mListener != null) mListener.onAdClicked(ad);
            }));
            int height = (int) (50 * getResources().getDisplayMetrics().density);
            removeAllViews();
            addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            mAd = ad;
            mRevenueReported = false;
            if (mListener != null) mListener.onAdLoaded(ad);
            if (isAttachedToWindow()) reportRevenue();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAd != null) reportRevenue();
    }

    private void reportRevenue() {
        if (mRevenueReported) return;
        mRevenueReported = true;
        final MaxAd ad = mAd;
        mMainHandler.post(() -> {
            if (mRevenueListener != null) mRevenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy() {
        removeAllViews();
        mListener = null;
        mRevenueListener = null;
        mAd = null;
    }
}
