/*
 * Shows one preloaded native ad full screen and reports how the user deals with it. onCreate wires
 * the back handler and the click listeners, starts the closer delay, then mountAd reads placement
 * data from the launching intent, fetches the ad from AdMediationProvider and passes it to show,
 * which fills the text views and registers the ad's views for interaction. Closing, opting out,
 * tapping the text block or returning soon after leaving the app each send an "ADS_NEW" statistic.
 * The mediation provider is told "opened" in show and "closed" in onDestroy. Back stays locked for
 * the first three seconds, and an overlay is hidden after 1.5 s.
 */
package com.galbeto.core.ui.ads;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import butterknife.BindView;

import com.galbeto.core.R;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FacebookNativeAdActivity extends BaseActivity {
    @BindView(R.id.ad_overlay_disable)
    RelativeLayout mAdDisableOverlay;
    @BindView(R.id.ad_closer)
    FrameLayout mAdCloser;
    @BindView(R.id.ad_closer_image)
    ImageView mAdCloserImage;
    @BindView(R.id.refuse_advert)
    TextView mRefuseCloser;
    @BindView(R.id.ad_closer_timer)
    TextView mTvCloserTimer;
    /**
     * While true, the back callback swallows presses; it is set in startDelayForUnlockCloser and
     * cleared when that 3-second timer finishes.
     */
    private boolean mBackPressLocked = false;
    @BindView(R.id.native_content_ad_container)
    RelativeLayout mContentAdView;
    @BindView(R.id.native_ad_view)
    NativeAdLayout mNativeAdView;
    @BindView(R.id.content_ad_media)
    MediaView mContentAdMedia;
    @BindView(R.id.content_ad_text_container)
    LinearLayout mContentAdTextLayout;
    @BindView(R.id.content_ad_media_container)
    RelativeLayout mContentAdMediaContainer;
    @BindView(R.id.content_call_to_action)
    TextView mContentClickToAction;
    @BindView(R.id.content_favicon)
    MediaView mContentFavicon;
    @BindView(R.id.content_body)
    TextView mContentBody;
    @BindView(R.id.content_domain)
    TextView mContentDomain;
    @BindView(R.id.content_title)
    TextView mContentTitle;
    @BindView(R.id.ad_choices_container)
    LinearLayout mAdChoices;
    /**
     * Set to null at the start of mountAd, so a missing intent or a failed lookup leaves it null
     * and finishes the activity.
     */
    private NativeAd mAd;
    @BindView(R.id.content_ad_sponsor)
    TextView mContentSponsored;


    /**
     * Filled from intent extras in mountAd and left null when the intent is null; placement,
     * placement id, block id and provider id feed the statistics and provider events below.
     */
    private String mPlacement;
    private String mProviderTitle;
    private String mBlockId;
    private String mRevenue;
    private String mPrecision;
    private String mPlacementId;
    private String mProviderId;

    /**
     * Wall-clock time of the pause that started the current absence; 0 when no absence is pending.
     */
    private long mOnLeftTimestamp;
    /**
     * A return within this window counts as a misclick: pausing at t and resuming at t+2000
     * counts, resuming at t+3500 does not.
     */
    private final int MISCLICK_LIMIT_MS = 3000;
    /**
     * Flipped in onPause and flipped back in onResume, so it is true only between a pause and the
     * next resume.
     */
    private boolean isLeftFromApplication = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered with this activity as lifecycle owner; it stays enabled and ignores presses
        // while locked, so the default back behaviour never runs in that window.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mBackPressLocked) {
                    return;
                }

                finish();
            }
        });

        bindClicks();
        startDelayForUnlockCloser();
        // mountAd may call finish(); onDestroy still reports "closed" for the placement even
        // though show never ran.
        mountAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back shortly after leaving the app is counted as a misclick
        if (isLeftFromApplication) {
            // Flag and timestamp are cleared before the check, so each absence is judged only
            // once.
            long deltaMs = System.currentTimeMillis() - mOnLeftTimestamp;
            isLeftFromApplication = !isLeftFromApplication;
            mOnLeftTimestamp = 0;

            if (deltaMs <= MISCLICK_LIMIT_MS) {
                onMisclickStat();
            }
        }
    }

    @Override
    protected void onPause() {
        // A toggle rather than an assignment: because onResume cleared the flag, it becomes true
        // here and the pause time is stamped.
        isLeftFromApplication = !isLeftFromApplication;
        if (isLeftFromApplication) {
            mOnLeftTimestamp = System.currentTimeMillis();
        }
        super.onPause();
    }

    /**
     * Unlike the click statistics, this reports the provider id taken from the intent rather than
     * the FACEBOOK_NATIVE constant.
     */
    private void onMisclickStat() {
        HashMap<String, Object> stats = new HashMap<>();
        stats.put("placement_id", mPlacementId);
        stats.put("provider_id", mProviderId);
        stats.put("block_id", mBlockId);
        MetricaManager.getInstance()
                .send(
                        IStatSendable.STATS_PROVIDER.YA_METRICS,
                        "ADS_NEW",
                        "misclick",
                        stats);
    }

    private void startDelayForUnlockCloser() {
        mBackPressLocked = true;
        Handler handler = new Handler();
        // Counts down 3000 ms in 1000 ms ticks; onTick shows whole seconds left rounded up, e.g.
        // 2500 ms left gives 2500/1000+1 = 3, and 900 ms gives 1.
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mTvCloserTimer != null) {
                    mTvCloserTimer.setText(String.valueOf(millisUntilFinished / 1000 + 1));
                }
            }

            @Override
            public void onFinish() {
                // Unlocks back, shows the close image and hides the countdown text; views are
                // null-checked because the binding treats them as optional.
                mBackPressLocked = false;
                if (mAdCloserImage != null) {
                    mAdCloserImage.setVisibility(View.VISIBLE);
                }

                if (mTvCloserTimer != null) {
                    mTvCloserTimer.setVisibility(View.GONE);
                }
            }
        }.start();

        // The overlay disappears halfway through the countdown, at 1500 ms, on its own schedule
        // rather than the timer's.
        handler.postDelayed(() -> {
            if (mAdDisableOverlay != null) {
                mAdDisableOverlay.setVisibility(View.GONE);
            }
        }, 1500);

    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_facebook_native;
    }

    private void bindClicks() {
        // new Handler() binds to the calling thread's looper, the main thread in onCreate, so the
        // delayed lambdas run on the UI thread.
        Handler handler = new Handler();
        if (mAdCloserImage != null) {
            mAdCloserImage.setOnClickListener(v -> onCloseAdClick());
        }
        if (mAdCloser != null) {
            mAdCloser.setOnClickListener(v -> onCloseAdClick());
        }
        // The refuse control only gets its listener after 3000 ms, so it cannot trigger
        // onDisableAdClick earlier.
        handler.postDelayed(() -> {
            if (mRefuseCloser != null) {
                mRefuseCloser.setOnClickListener(v -> onDisableAdClick());
            }
        }, 3000);

        // Taps on the text container only log "click_on_ad"; the ad's own clicks come from the
        // views registered in show.
        if (mContentAdTextLayout != null) {
            mContentAdTextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HashMap<String, Object> stats = new HashMap<>();
                    stats.put("placement_id", mPlacementId);
                    stats.put("provider_id", AdsMediationBase.Providers.FACEBOOK_NATIVE.getId());
                    stats.put("block_id", mBlockId);
                    MetricaManager.getInstance().send(
                            IStatSendable.STATS_PROVIDER.YA_METRICS,
                            "ADS_NEW",
                            "click_on_ad",
                            stats
                    );
                }
            });
        }
    }

    private void mountAd() {
        Intent intent = getIntent();
        mAd = null;
        if (intent != null) {
            mPlacement = intent.getStringExtra("placement");
            mProviderTitle = intent.getStringExtra("providerTitle");
            mBlockId = intent.getStringExtra("blockId");
            mRevenue = intent.getStringExtra("predicatedRevenue");
            mPrecision = intent.getStringExtra("predicatedPrecision");
            mPlacementId = intent.getStringExtra("placementId");
            mProviderId = intent.getStringExtra("providerId");

            // The provider returns a general object for the placement; the cast throws
            // ClassCastException if it is not a NativeAd.
            mAd = (NativeAd) AdMediationProvider.getInstance().getAdFromPlacement(mPlacement);
        }

        if (mAd == null) {
            finish();
            return;
        }

        show(mAd);
    }

    private void show(NativeAd ad) {
        if (mNativeAdView == null) {
            finish();
            return;
        }
        // Detaches the ad from any views it was registered with before binding it to this layout.
        ad.unregisterView();
        if (mAdChoices != null) {
            // The options view is tied to the NativeAdLayout and replaces whatever the choices
            // container already held.
            AdOptionsView adOptionsView = new AdOptionsView(this, ad, mNativeAdView);
            mAdChoices.removeAllViews();
            mAdChoices.addView(adOptionsView, 0);
        }

        if (mContentTitle != null) {
            mContentTitle.setText(ad.getAdvertiserName());
        }
        if (mContentBody != null) {
            mContentBody.setText(ad.getAdBodyText());
        }
        if (mContentDomain != null) {
            mContentDomain.setText(ad.getAdSocialContext());
        }
        if (mContentClickToAction != null) {
            // The call-to-action view is hidden when the ad has none, but its text is still set.
            mContentClickToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.GONE);
            mContentClickToAction.setText(ad.getAdCallToAction());
        }

        if (mContentSponsored != null) {
            mContentSponsored.setText(ad.getSponsoredTranslation());
        }

        // The container is registered together with the media and icon views; only title and
        // call-to-action are passed as clickable.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(mContentTitle);
        clickableViews.add(mContentClickToAction);
        ad.registerViewForInteraction(
                mContentAdView,
                mContentAdMedia,
                mContentFavicon,
                clickableViews
        );
        // Reached only after registration, so a missing ad layout skips the "opened" report.
        AdMediationProvider.getInstance().sendEvent(
                "update_ad_status",
                mPlacement,
                "opened"
        );
    }

    /**
     * Logs the close with FACEBOOK_NATIVE as provider, then finishes; onDestroy then sends
     * "closed".
     */
    private void onCloseAdClick() {
        HashMap<String, Object> stats = new HashMap<>();
        stats.put("placement_id", mPlacementId);
        stats.put("provider_id", AdsMediationBase.Providers.FACEBOOK_NATIVE.getId());
        stats.put("block_id", mBlockId);
        MetricaManager.getInstance().send(
                IStatSendable.STATS_PROVIDER.YA_METRICS,
                "ADS_NEW",
                "click_close_btn",
                stats
        );
        finish();
    }

    /**
     * Logs the opt-out, asks the mediation provider to disable ads for this placement, then
     * finishes.
     */
    private void onDisableAdClick() {
        HashMap<String, Object> stats = new HashMap<>();
        stats.put("placement_id", mPlacementId);
        stats.put("provider_id", AdsMediationBase.Providers.FACEBOOK_NATIVE.getId());
        stats.put("block_id", mBlockId);
        MetricaManager.getInstance().send(
                IStatSendable.STATS_PROVIDER.YA_METRICS,
                "ADS_NEW",
                "click_vip_btn",
                stats
        );
        AdMediationProvider.getInstance().sendEvent(
                "disable_ads",
                mPlacement
        );

        finish();
    }

    @Override
    protected void onDestroy() {
        // Sent on every destroy, including after an early finish in mountAd or show, so mPlacement
        // may be null here.
        AdMediationProvider.getInstance().sendEvent(
                "update_ad_status",
                mPlacement,
                "closed"
        );
        super.onDestroy();
    }
}
