/*
 * Looks up the ad stored for the placement named in the intent, fills a NativeAdView with its
 * assets, and reports the screen as opened. A back-press callback and a delayed task share
 * mBackPressLocked. Back does nothing until the task clears the flag, shows the closer and arms
 * the refuse control, which reports disable_ads before finishing.
 */
package com.galbeto.core.ui.ads;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.galbeto.core.R;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.ui.base.BaseActivity;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Shows the AdMob native ad of the "placement" extra full-screen and finishes at once when there is
 * none. Back, the closer and "not now" stay unavailable for the first 3 seconds.
 */
public class AdMobNativeAdActivity extends BaseActivity {
    private NativeAd mAd;
    private String mPlacement;
    /**
     * Starts true and is cleared only by the delayed task in onCreate; while it is true, back
     * presses are swallowed.
     */
    private boolean mBackPressLocked = true;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_admob_native;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered as enabled, so it takes every back press instead of the default finish, even
        // before the lock is lifted.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!mBackPressLocked) finish();
            }
        });

        mPlacement = getIntent().getStringExtra("placement");
        Object ad = AdMediationProvider.getInstance().getAdFromPlacement(mPlacement);
        // Any result that is not an AdMob NativeAd, including null, ends the screen before any
        // view is bound or event is sent. mAd then stays null, so onDestroy reports nothing.
        if (!(ad instanceof NativeAd)) {
            finish();
            return;
        }
        mAd = (NativeAd) ad;

        View closer = findViewById(R.id.ad_closer);
        closer.setOnClickListener(v -> finish());
        // Runs 3000 ms after creation on this thread's looper. Until then the refuse control has
        // no listener, so taps on it do nothing.
        new Handler().postDelayed(() -> {
            mBackPressLocked = false;
            closer.setVisibility(View.VISIBLE);
            findViewById(R.id.refuse_advert).setOnClickListener(v -> {
                AdMediationProvider.getInstance().sendEvent("disable_ads", mPlacement);
                finish();
            });
        }, 3000);

        // Each asset view is registered with the NativeAdView and filled before setNativeAd, which
        // is called last.
        NativeAdView adView = findViewById(R.id.native_ad_view);
        adView.setHeadlineView(findViewById(R.id.app_title));
        adView.setBodyView(findViewById(R.id.app_body));
        adView.setAdvertiserView(findViewById(R.id.app_ad_sponsor));
        adView.setCallToActionView(findViewById(R.id.app_call_to_action));
        adView.setIconView(findViewById(R.id.app_icon));
        adView.setMediaView(findViewById(R.id.app_image));
        ((TextView) adView.getHeadlineView()).setText(mAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(mAd.getBody());
        ((TextView) adView.getAdvertiserView()).setText(mAd.getAdvertiser());
        ((TextView) adView.getCallToActionView()).setText(mAd.getCallToAction());
        // An ad may come without an icon, in which case the image view keeps its layout default.
        if (mAd.getIcon() != null) ((ImageView) adView.getIconView()).setImageDrawable(mAd.getIcon().getDrawable());
        adView.getMediaView().setMediaContent(mAd.getMediaContent());
        adView.setNativeAd(mAd);

        // Sent only after the ad is bound, so a screen that finished early never reports opened.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "opened");
    }

    @Override
    protected void onDestroy() {
        // "closed" pairs with "opened", so a screen that had no ad sends neither.
        if (mAd != null) AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "closed");
        super.onDestroy();
    }
}
