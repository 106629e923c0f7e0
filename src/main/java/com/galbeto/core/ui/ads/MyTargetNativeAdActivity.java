package com.galbeto.core.ui.ads;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;

import butterknife.BindView;

import com.galbeto.core.R;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationBase;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.galbeto.core.utils.statistics.MetricaManager;
import com.galbeto.core.utils.statistics.providers.IStatSendable;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Full-screen host for a myTarget native ad looked up by placement. Closing is held back for 3
 * seconds, and a quick return after leaving the app is logged as a misclick.
 */
public class MyTargetNativeAdActivity extends BaseActivity{

    @BindView(R.id.ad_misclick_overlay)
    RelativeLayout mMisclickOverlay;
    @BindView(R.id.ad_control_wrapper)
    FrameLayout mAdControlWrapper;
    private boolean mBackPressLocked = false;
    @BindView(R.id.ad_layout_for_my_target_custom_tpl_wrapper)
    RelativeLayout mAdLayoutForMyTargetCustomTplWrapper;
    @BindView(R.id.ad_closer)
    ImageView mAdCloser;
    @BindView(R.id.refuse_advert)
    TextView mRefuseCloser;
    @BindView(R.id.advert_cover)
    RelativeLayout mAdCover;
    @BindView(R.id.ad_closer_timer)
    TextView mTvCloserTimer;
    @BindView(R.id.my_target_ad_title)
    TextView mCustomAdTitle;
    @BindView(R.id.my_target_ad_icon)
    ImageView mCustomAdIcn;
    @BindView(R.id.my_target_ad_domain)
    TextView mCustomAdDomain;
    @BindView(R.id.my_target_ad_desc)
    TextView mCustomAdDesc;
    @BindView(R.id.my_target_ad_main_img)
    ImageView mCustomAdMainImg;
    @BindView(R.id.my_target_ad_main_btn)
    Button mCustomAdMainButton;
    private String mPlacement;
    private String mPlacementId;
    private String mBlockId;
    private String keyInStore;
    private String mProviderTitle;
    private String mPredicatedRevenue;
    private String mPredicatedPrecision;
    private String mProviderId;
    /**
     * Inclusive upper bound on time away that still counts as a misclick.
     */
    private final int MISCLICK_LIMIT_MS =  3000;
    private long mOnLeftTimestamp;
    private boolean isLeftFromApplication = false;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_mytarget_nativead;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume after onCreate the flag is still false, so nothing is measured.
        if (isLeftFromApplication) {
            // Example: away 2500 ms reports a misclick; away 3001 ms does not.
            long spentMs = System.currentTimeMillis() - mOnLeftTimestamp;
            isLeftFromApplication = !isLeftFromApplication;
            mOnLeftTimestamp = 0L;
            // a quick return after leaving the app counts as a misclick
            if (spentMs <= MISCLICK_LIMIT_MS) {
                onMisclickStat();
            }
        }
    }

    @Override
    protected void onPause() {
        // Toggled rather than set. Pauses and resumes alternate, so the flag is true after a pause
        // and false after the next resume.
        isLeftFromApplication = !isLeftFromApplication;
        if (isLeftFromApplication) {
            mOnLeftTimestamp = System.currentTimeMillis();
        }
        super.onPause();
    }
    /**
     * Unlike the close and VIP events, provider_id here comes from the intent extra, so it is null
     * when that extra was absent.
     */
    private void onMisclickStat() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", mProviderId);
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "misclick", params);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // While the lock is on, back is consumed and ignored instead of falling through to the
        // default behaviour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mBackPressLocked) {
                    return;
                }
                finish();
            }
        });
        // The closer listener is attached at once, but the closer is only made visible when the
        // countdown ends.
        bindClicks();
        startDelayForUnlockCloser();
        mountAd();
    }

    private void startDelayForUnlockCloser() {
        // Set before the timer starts, so back is blocked from the start.
        mBackPressLocked = true;
        Handler handler = new Handler();
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (mTvCloserTimer != null) {
                    // Shows whole seconds rounded up: 2400 ms left shows 3, and 400 ms left shows
                    // 1.
                    mTvCloserTimer.setText(String.valueOf((millisUntilFinished / 1000) + 1));
                }
            }
            @Override
            public void onFinish() {
                mBackPressLocked = false;
                if (mAdCloser != null) {
                    mAdCloser.setVisibility(View.VISIBLE);
                }
                if (mTvCloserTimer != null) {
                    mTvCloserTimer.setVisibility(View.GONE);
                }
            }
        }.start();
        // Uses the same 3000 ms as the countdown. Until then the refuse text has no listener, so
        // taps on it do nothing.
        handler.postDelayed(() -> {
            if (mRefuseCloser != null) {
                mRefuseCloser.setOnClickListener(view -> {
                    onDisableAdClick();
                });
            }
        }, 3000);
        // Delay in ms before the misclick overlay is hidden. It is 300 when the pref is unset.
        int overlayTime = SharedPrefs.getInstance().getInt(SharedPrefs.KEY_TIME_FOR_MISCLICK_AD_OVERLAY, 300);
        if (mMisclickOverlay != null) {
            handler.postDelayed(() -> {
                mMisclickOverlay.setVisibility(View.GONE);
            }, overlayTime);
        }
    }

    /**
     * A close tap logs click_close_btn with the fixed myTarget provider id, then finishes. Nothing
     * is bound when the layout has no closer.
     */
    private void bindClicks() {
        if (mAdCloser == null) {
            return;
        }
        mAdCloser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("placement_id", mPlacementId);
                params.put("provider_id", AdsMediationBase.Providers.MY_TARGET_NATIVE.getId());
                params.put("block_id", mBlockId);
                MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", params);
                finish();
            }
        });
    }

    private void mountAd() {
        NativeAd ad = null;

        // Missing extras leave null fields. A null or non-native ad leaves the ad views unfilled,
        // but the countdown and closer still run.
        Intent intent = getIntent();
        if (intent != null) {
            keyInStore = intent.getStringExtra("keyAdInStore");
            mPlacement = intent.getStringExtra("placement");
            mPlacementId = intent.getStringExtra("placementId");
            mProviderTitle = intent.getStringExtra("providerTitle");
            mBlockId = intent.getStringExtra("blockId");
            mPredicatedRevenue = intent.getStringExtra("predicatedRevenue");
            mPredicatedPrecision = intent.getStringExtra("predicatedPrecision");
            mProviderId = intent.getStringExtra("providerId");
            AdMediationProvider adsProvider = AdMediationProvider.getInstance();

            if(adsProvider.getAdFromPlacement(mPlacement) instanceof NativeAd) {
                ad = (NativeAd) adsProvider.getAdFromPlacement(mPlacement);
            }
        }
        if (ad == null) {
            return;
        }

        mountVariantWithMyTargetCustomTpl(ad);
    }

    /**
     * The wrapper is shown even when the banner is null; in that case no view is registered for
     * clicks. Each field is filled only when both the view and its banner value exist.
     */
    private void mountVariantWithMyTargetCustomTpl(NativeAd ad) {
        if (mAdLayoutForMyTargetCustomTplWrapper != null) {
            mAdLayoutForMyTargetCustomTplWrapper.setVisibility(View.VISIBLE);
        }
        NativePromoBanner banner = ad.getBanner();
        if (banner == null) {
            return;
        }
        if (mCustomAdTitle != null) {
            mCustomAdTitle.setText(banner.getTitle());
        }
        if (mCustomAdDesc != null) {
            mCustomAdDesc.setVisibility(View.VISIBLE);
            mCustomAdDesc.setText(banner.getDescription());
        }
        if(mCustomAdDomain != null) {
            mCustomAdDomain.setVisibility(View.VISIBLE);
            mCustomAdDomain.setText(banner.getDomain());
        }
        if (mCustomAdIcn != null && banner.getIcon() != null) {
            mCustomAdIcn.setVisibility(View.VISIBLE);
            mCustomAdIcn.setImageBitmap(banner.getIcon().getBitmap());
        }
        if (mCustomAdMainImg != null && banner.getImage() != null) {
            mCustomAdMainImg.setImageBitmap(banner.getImage().getBitmap());
        }
        if (mCustomAdMainButton != null && banner.getCtaText() != null) {
            mCustomAdMainButton.setText(banner.getCtaText());
        }

        ArrayList<View> clickableViews = new ArrayList<>();
        clickableViews.add(mCustomAdMainButton);

        // The first registration makes only the CTA button clickable.
        ad.registerView(mAdLayoutForMyTargetCustomTplWrapper, clickableViews);
        // after a delay the whole layout becomes clickable too
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Adds to the same list, so the second registration covers both the button and the
                // whole wrapper.
                clickableViews.add(mAdLayoutForMyTargetCustomTplWrapper);
                ad.registerView(mAdLayoutForMyTargetCustomTplWrapper, clickableViews);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, whichever path closed the screen.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "closed");
        super.onDestroy();
    }

    /**
     * Order: log click_vip_btn, ask the provider to disable ads for this placement, then close.
     */
    private void onDisableAdClick() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("placement_id", mPlacementId);
        params.put("provider_id", AdsMediationBase.Providers.MY_TARGET_NATIVE.getId());
        params.put("block_id", mBlockId);
        MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_vip_btn", params);
        AdMediationProvider.getInstance().sendEvent("disable_ads", mPlacement);
        finish();
    }
}
