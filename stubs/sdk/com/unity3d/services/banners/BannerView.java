// Stand-in for the Unity Ads SDK: a banner view. load() with a non-blank placement id, once the SDK is
// initialized, shows a coloured banner naming the placement; otherwise it fails. A tap reports a
// click. Callbacks arrive on the main looper.
package com.unity3d.services.banners;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.ads.UnityAds;

public class BannerView extends FrameLayout {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mPlacementId;
    private UnityBannerSize mSize;
    private IListener mListener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        mPlacementId = placementId;
        mSize = size;
    }

    public void setListener(IListener listener) {
        mListener = listener;
    }

    public void load() {
        mMainHandler.post(() -> {
            String error = !UnityAds.isInitialized() ? "Unity Ads is not initialized"
                    : mPlacementId == null || mPlacementId.trim().isEmpty() ? "The placement id is blank" : null;
            if (error != null) {
                if (mListener != null) mListener.onBannerFailedToLoad(this, new BannerErrorInfo(error));
                return;
            }
            // Instead of fetching a creative, this stub draws a local TextView whose hue is the
            // placement id's hash mod 360, so one placement always gets one colour.
            TextView banner = new TextView(getContext());
            banner.setText("Unity banner: " + mPlacementId);
            banner.setGravity(Gravity.CENTER);
            banner.setTextColor(Color.WHITE);
            banner.setBackgroundColor(Color.HSVToColor(new float[]{Math.floorMod(mPlacementId.hashCode(), 360), 0.6f, 0.7f}));
            banner.setOnClickListener(v -> mMainHandler.post(() -> {
                if (mListener != null) mListener.onBannerClick(this);
            }));
            float density = getResources().getDisplayMetrics().density;
            int width = mSize == null || mSize.width < 0 ? LayoutParams.MATCH_PARENT : (int) (mSize.width * density);
            int height = (int) ((mSize == null ? 50 : mSize.height) * density);
            removeAllViews();
            addView(banner, new LayoutParams(width, height));
            if (mListener != null) mListener.onBannerLoaded(this);
        });
    }

    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerAdView);
    }
}
