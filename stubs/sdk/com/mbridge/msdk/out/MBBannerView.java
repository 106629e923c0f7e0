// Stand-in for the Mintegral (MBridge) SDK: a banner view. load() with a non-blank unit id shows a
// coloured banner naming the unit, a blank one fails; the impression is logged once the loaded banner
// is attached to a window, and a tap reports a click. Callbacks arrive on the main looper.
package com.mbridge.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MBBannerView extends FrameLayout {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BannerSize mBannerSize;
    private MBridgeIds mIds;
    private String mUnitId;
    private BannerAdListener mListener;
    private boolean mLoaded;
    private boolean mImpressionLogged;

    public MBBannerView(Context context) {
        super(context);
    }

    public void init(BannerSize bannerSize, String placementId, String unitId) {
        mBannerSize = bannerSize;
        mUnitId = unitId;
        mIds = new MBridgeIds(placementId, unitId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void load() {
        mMainHandler.post(() -> {
            if (mUnitId == null || mUnitId.trim().isEmpty()) {
                mLoaded = false;
                if (mListener != null) mListener.onLoadFailed(mIds, "The unit id is blank");
                return;
            }
            // Instead of fetching a creative, this stub draws a local TextView whose hue is the
            // unit id's hash mod 360, so the same id always gets the same colour.
            TextView banner = new TextView(getContext());
            banner.setText("Mintegral banner: " + mUnitId);
            banner.setGravity(Gravity.CENTER);
            banner.setTextColor(Color.WHITE);
            banner.setBackgroundColor(Color.HSVToColor(new float[]{Math.floorMod(mUnitId.hashCode(), 360), 0.6f, 0.7f}));
            banner.setOnClickListener(v -> mMainHandler.post(() -> {
                if (mListener != null) mListener.onClick(mIds);
            }));
            int height = (int) ((mBannerSize != null ? mBannerSize.height : 50) * getResources().getDisplayMetrics().density);
            removeAllViews();
            addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            mLoaded = true;
            mImpressionLogged = false;
            if (mListener != null) mListener.onLoadSuccessed(mIds);
            if (isAttachedToWindow()) logImpression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLoaded) logImpression();
    }

    private void logImpression() {
        if (mImpressionLogged) return;
        mImpressionLogged = true;
        mMainHandler.post(() -> {
            if (mListener != null) mListener.onLogImpression(mIds);
        });
    }
}
