/*
 * Shows a full-screen native ad that was loaded earlier and handed over through the mediation
 * provider, choosing one of three layouts by the ad's type. onCreate registers a back handler,
 * hides the control card, wires the close button, starts timers that unlock closing after about
 * three seconds and hide the misclick overlay after a configurable delay, and then mounts the ad.
 * mountAd reads the placement extras from the Intent and looks the ad up by placement id first,
 * then by placement. If no ad is found, the activity finishes at once. The provider gets an
 * "opened" status event once an ad is found and a "closed" event in onDestroy, which also runs
 * after an early finish.
 */
package com.galbeto.core.ui.ads;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;

import butterknife.BindView;

import com.galbeto.core.R;
import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.ui.base.BaseActivity;
import com.galbeto.core.utils.SharedPrefs;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdAssets;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdImage;
import com.yandex.mobile.ads.nativeads.NativeAdType;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

public class YandexNativeAdActivity extends BaseActivity {
    /**
     * These views are filled by YandexNativeAdActivity_ViewBinding. Only the misclick overlay is a
     * required lookup; the others may be null, which is why every use below checks them first.
     */
    @BindView(R.id.ad_closer)
    ImageView mAdCloser;
    @BindView(R.id.ad_control_wrapper)
    CardView mAdControlWrapper;
    @BindView(R.id.ad_misclick_overlay)
    RelativeLayout mMisclickOverlay;
    @BindView(R.id.native_appinstall_ad_container)
    NativeAdView mAppInstallAdView;
    @BindView(R.id.native_content_ad_container)
    NativeAdView mContentAdView;
    @BindView(R.id.native_image_ad_container)
    NativeAdView mImageAdView;
    @BindView(R.id.refuse_advert)
    TextView mRefuseCloser;
    /**
     * Set from Intent extras in mountAd. Each one stays null when its extra is absent or the
     * Intent is null.
     */
    private String keyInStore;
    /**
     * True from the start of the unlock delay until the CountDownTimer finishes. While it is true,
     * the back callback swallows the press.
     */
    private boolean mBackPressLocked = false;
    private String mPlacement;
    private String mPlacementId;
    private String mProviderTitle;
    private String mBlockId;
    private String mPredicatedRevenue;
    private String mPredicatedPrecision;
    /**
     * Defaults to false when the extra is missing.
     */
    private boolean mExtraMaxMediation;

    /**
     * onCreate method of activity
     *
     * @param savedInstanceState - last data saved in activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback is enabled and tied to this activity's lifecycle, so it handles every back
        // press. A press during the lock is consumed and does nothing, rather than being passed
        // on.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (mBackPressLocked) return;
                finish();
            }
        });

        // The control card stays hidden until the unlock timer's onFinish shows it again.
        if (mAdControlWrapper != null) mAdControlWrapper.setVisibility(View.GONE);

        bindClicks();

        startDelayForUnlockCloser();

        mountAd();
    }

    /**
     * Method for start delay before display close button and "not now" button
     */
    private void startDelayForUnlockCloser() {
        mBackPressLocked = true;

        // The no-argument Handler uses the current thread's Looper, here the main thread, so the
        // delayed runnables below can touch views.
        Handler handler = new Handler();

        // With 3010 ms in total and 1000 ms ticks, onFinish fires after about 3.01 s. It clears
        // the back lock and shows the closer and the control card together.
        new CountDownTimer(3010, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Do nothing
            }

            @Override
            public void onFinish() {
                mBackPressLocked = false;

                if (mAdCloser != null) mAdCloser.setVisibility(View.VISIBLE);
                if (mAdControlWrapper != null) mAdControlWrapper.setVisibility(View.VISIBLE);
            }
        }.start();

        // The "not now" listener is attached on the same 3010 ms delay, so taps on it before then
        // do nothing.
        handler.postDelayed(() -> {
            if (mRefuseCloser != null) mRefuseCloser.setOnClickListener(v -> onDisableAdClick());
        }, 3010);

        // Delay in milliseconds before the overlay is hidden; 300 is used when nothing is stored
        // under the key.
        int misclickOverlayTime = SharedPrefs.getInstance().getInt(SharedPrefs.KEY_TIME_FOR_MISCLICK_AD_OVERLAY, 300);

        if (mMisclickOverlay != null) {
            // This runs independently of the 3010 ms timer. With the default of 300 ms, the
            // overlay disappears well before the close controls appear.
            handler.postDelayed(() -> {
                mMisclickOverlay.setVisibility(View.GONE);
            }, misclickOverlayTime);
        }
    }

    /**
     * Bind all click listeners in activity
     */
    private void bindClicks() {
        // The closer is an optional binding; without it no close listener is set, and only the
        // timed back press or "not now" can close the activity.
        if (mAdCloser == null) return;
        mAdCloser.setOnClickListener(view -> finish());
    }

    /**
     * Mount ad from arguments
     */
    private void mountAd() {
        Intent intent = getIntent();
        NativeAd ad = null;

        if (intent != null) {
            keyInStore = intent.getStringExtra("keyAdInStore");
            mPlacement = intent.getStringExtra("placement");
            mPlacementId = intent.getStringExtra("placementId");
            mProviderTitle = intent.getStringExtra("providerTitle");
            mBlockId = intent.getStringExtra("blockId");
            mPredicatedRevenue = intent.getStringExtra("predicatedRevenue");
            mPredicatedPrecision = intent.getStringExtra("predicatedPrecision");
            mExtraMaxMediation = intent.getBooleanExtra("extraMaxMediation", false);

            AdMediationProvider mediationProvider = AdMediationProvider.getInstance();

            // Lookup by placement id comes first; the placement-based ad is used only when this
            // yields nothing.
            ad = (NativeAd) mediationProvider.customMaxAdObjects.get(mPlacementId);

            // The instanceof check rejects null and non-native ads. A placement holding another
            // kind of ad therefore leaves ad null, and the activity finishes.
            if (ad == null && (mediationProvider.getAdFromPlacement(mPlacement) instanceof NativeAd)) {
                ad = (NativeAd) mediationProvider.getAdFromPlacement(mPlacement);
            }
        }

        // After this early finish "opened" is never sent, but onDestroy still sends "closed".
        if (ad == null) {
            finish();
            return;
        }

        // Paired with the "closed" event sent from onDestroy.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "opened");

        // Only leaving the application is acted on: the activity finishes, so returning to the app
        // lands on the previous screen instead of the ad.
        ad.setNativeAdEventListener(new NativeAdEventListener() {
            @Override
            public void onAdClicked() {

            }

            @Override
            public void onLeftApplication() {
                finish();
            }

            @Override
            public void onReturnedToApplication() {

            }

            @Override
            public void onImpression(ImpressionData impressionData) {

            }
        });

        // Each ad type is bound into its own container. If the type matches none of the three,
        // nothing is shown, and the activity stays open with only its controls.
        if (ad.getAdType() == NativeAdType.APP_INSTALL) {
            if (mAppInstallAdView != null) {
                // The binder maps the ad's asset slots to views inside this container;
                // bindNativeAd below fills them.
                NativeAdViewBinder binder = new NativeAdViewBinder.Builder(mAppInstallAdView)
                        .setAgeView(findViewById(R.id.appinstall_age))
                        .setWarningView(findViewById(R.id.appinstall_warning))
                        .setBodyView(findViewById(R.id.appinstall_body))
                        .setDomainView(findViewById(R.id.ad_yandex_appinstall_domain))
                        .setIconView(findViewById(R.id.appinstall_icon))
                        .setSponsoredView(findViewById(R.id.appinstall_sponsored))
                        .setTitleView(findViewById(R.id.appinstall_title))
                        .setMediaView(findViewById(R.id.appinstall_mediaview))
                        .setCallToActionView(findViewById(R.id.appinstall_call_to_action))
                        .setFeedbackView(findViewById(R.id.ad_feedback_view))
                        .build();

                NativeAdAssets assets = ad.getAdAssets();

                final NativeAdImage favicon = assets.getFavicon();
                final NativeAdImage icon = assets.getIcon();

                // Favicon and icon both go into the same ImageView. When both are present, the
                // icon wins because it is set second.
                if (favicon != null) {
                    ImageView imageView = findViewById(R.id.appinstall_icon);

                    imageView.setImageBitmap(favicon.getBitmap());
                }

                if (icon != null) {
                    ImageView imageView = findViewById(R.id.appinstall_icon);

                    imageView.setImageBitmap(icon.getBitmap());
                }

                // Taps on the call-to-action button are forwarded as clicks on the view bound as
                // the ad's body.
                findViewById(R.id.appinstall_call_to_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findViewById(R.id.appinstall_body).performClick();
                    }
                });

                // The container is made visible before binding, so it shows even if the bind below
                // throws.
                if (mAppInstallAdView != null) mAppInstallAdView.setVisibility(View.VISIBLE);

                // A bind failure is only logged; the activity stays open with the container
                // visible.
                try {
                    ad.bindNativeAd(binder);
                } catch (NativeAdException e) {
                    Log.d("==ads", e.getMessage());
                }
            }
        } else if (ad.getAdType() == NativeAdType.CONTENT) {
            if (mContentAdView != null) {
                NativeAdViewBinder binder = new NativeAdViewBinder.Builder(mContentAdView)
                        .setAgeView(findViewById(R.id.ad_yandex_native_age))
                        .setWarningView(findViewById(R.id.ad_yandex_native_warning))
                        .setBodyView(findViewById(R.id.ad_yandex_native_desc))
                        .setDomainView(findViewById(R.id.ad_yandex_native_domain))
                        .setIconView(findViewById(R.id.ad_yandex_native_icon))
                        .setSponsoredView(findViewById(R.id.ad_yandex_native_sponsor))
                        .setTitleView(findViewById(R.id.ad_yandex_native_title))
                        .setMediaView(findViewById(R.id.ad_yandex_native_main_media))
                        .setFeedbackView(findViewById(R.id.ad_feedback_view))
                        .build();

                NativeAdAssets assets = ad.getAdAssets();

                final NativeAdImage favicon = assets.getFavicon();
                final NativeAdImage icon = assets.getIcon();

                if (favicon != null) {
                    ImageView imageView = findViewById(R.id.ad_yandex_native_icon);
                    imageView.setImageBitmap(favicon.getBitmap());
                }

                if (icon != null) {
                    ImageView imageView = findViewById(R.id.ad_yandex_native_icon);
                    imageView.setImageBitmap(icon.getBitmap());
                }

                findViewById(R.id.ad_yandex_native_main_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        findViewById(R.id.ad_yandex_native_desc).performClick();
                    }
                });

                mContentAdView.setVisibility(View.VISIBLE);

                try {
                    ad.bindNativeAd(binder);
                } catch (NativeAdException e) {
                    Log.d("==ads", e.getMessage());
                }

                // One second after mounting, taps anywhere in the content container are forwarded
                // to the description view. Before that, taps on the container itself do nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.native_content_ad_container).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                findViewById(R.id.ad_yandex_native_desc).performClick();
                            }
                        });
                    }
                }, 1000);
            }
        } else if (ad.getAdType() == NativeAdType.MEDIA) {
            // Media ads bind only a media view, with no text assets.
            if (mImageAdView != null) {
                NativeAdViewBinder binder = new NativeAdViewBinder.Builder(mImageAdView)
                        .setMediaView(findViewById(R.id.ad_yandex_native_image_main_media))
                        .build();

                mImageAdView.setVisibility(View.VISIBLE);

                try {
                    ad.bindNativeAd(binder);
                } catch (NativeAdException e) {
                    Log.d("==ads", e.getMessage());
                }

                // As with content ads, after 1000 ms any tap in the image container is forwarded
                // as a click on the media view.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.native_image_ad_container).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                findViewById(R.id.ad_yandex_native_image_main_media).performClick();
                            }
                        });
                    }
                }, 1000);
            } else {
                // Only the media branch finishes when its container is missing. The other two
                // branches leave the activity open and empty.
                finish();
            }
        }
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Sent before super.onDestroy. mPlacement is null here if the Intent carried no placement.
        AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "closed");

        super.onDestroy();
    }

    /**
     * Method will be call when user try to disable ads
     */
    private void onDisableAdClick() {
        // finish then leads to onDestroy, so a "disable_ads" event is always followed by "closed".
        AdMediationProvider.getInstance().sendEvent("disable_ads", mPlacement);

        finish();
    }

    @Override
    public int getLayoutResource() {
        // The layout that holds all three ad containers and the controls looked up in this
        // activity.
        return R.layout.activity_yandex_native_ad;
    }
}
