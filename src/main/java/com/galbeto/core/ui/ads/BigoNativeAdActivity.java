/*
 * Shows one Bigo native ad, fetched from AdMediationProvider by the placement named in the
 * launching Intent, fills its text views and registers them with the SDK, then tracks how the user
 * leaves. onCreate installs a back handler, wires click listeners, starts the close countdown and
 * mounts the ad, in that order. For the first 3000 ms the back press is ignored and the close
 * control is hidden, while an overlay view is hidden after 1500 ms. Close, refuse and ad-text
 * clicks report through MetricaManager under "ADS_NEW", and opened/closed status goes back to the
 * mediation provider.
 */
package com.galbeto.core.ui.ads;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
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

import java.util.Arrays;
import java.util.HashMap;

import sg.bigo.ads.api.AdOptionsView;
import sg.bigo.ads.api.MediaView;
import sg.bigo.ads.api.NativeAd;

public class BigoNativeAdActivity extends BaseActivity {

	/**
	 * Set only by mountAd; the activity finishes before show if the provider returns nothing for
	 * the placement.
	 */
	private NativeAd mAd;
	private String mProviderTitle;

	@BindView(R.id.ad_choices_container) AdOptionsView mAdChoices;
	@BindView(R.id.ad_closer) FrameLayout mAdCloser;
	@BindView(R.id.ad_closer_image) ImageView mAdCloserImage;
	@BindView(R.id.refuse_advert) TextView mRefuseCloser;
	@BindView(R.id.ad_closer_timer) TextView mTvCloserTimer;
	@BindView(R.id.native_content_ad_container) RelativeLayout mContentAdView;
	@BindView(R.id.content_ad_media) MediaView mContentAdMedia;
	@BindView(R.id.content_ad_text_container) LinearLayout mContentAdTextLayout;
	@BindView(R.id.content_favicon) ImageView mContentFavicon;
	@BindView(R.id.favicon_container) LinearLayout mContentFaviconContainer;
	@BindView(R.id.content_body) TextView mContentBody;
	@BindView(R.id.content_domain) TextView mContentDomain;
	@BindView(R.id.content_title) TextView mContentTitle;
	@BindView(R.id.content_warning) TextView mContentWarning;
	@BindView(R.id.content_call_to_action) Button mContentClickToAction;
	@BindView(R.id.ad_overlay_disable) RelativeLayout mAdDisableOverlay;
	/**
	 * True while the 3000 ms countdown runs; the back callback ignores presses until onFinish
	 * clears it.
	 */
	private boolean mBackPressLocked = false;

	private String mPlacement;
	private String mBlockId;
	private String mRevenue;
	private String mPrecision;
	private String mPlacementId;
	private String mProviderId;

	/**
	 * Wall-clock time of the pause that left the screen; reset to 0 on the matching resume.
	 */
	private long mOnLeftTimestamp;
	/**
	 * Upper bound in milliseconds for a leave-and-return to count as a misclick; onResume treats
	 * it as inclusive.
	 */
	private final int MISCLICK_LIMIT_MS = 3000;
	/**
	 * Flipped rather than assigned by onPause and onResume, so each pause/resume pair leaves it
	 * false again.
	 */
	private boolean isLeftFromApplication = false;

	@Override
	public int getLayoutResource() {
		return R.layout.activity_bigo_native;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered with this activity as lifecycle owner and always enabled, so every back press
		// lands here; while locked the press is swallowed instead of closing the screen.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (!mBackPressLocked) {
					finish();
				}
			}
		});

		// Listeners are bound before the ad is mounted, so they are in place even though mountAd
		// may finish the activity at once.
		bindClicks();
		startDelayForUnlockCloser();
		mountAd();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Returning quickly after leaving the app is counted as a misclick on the ad
		if (isLeftFromApplication) {
			// Example: paused at 10000 and resumed at 12500 gives 2500, within the 3000 ms limit,
			// so a misclick is sent; resumed at 13500 gives 3500 and nothing is sent.
			long timeOnAd = System.currentTimeMillis() - mOnLeftTimestamp;
			isLeftFromApplication = !isLeftFromApplication;
			mOnLeftTimestamp = 0;

			if (timeOnAd <= MISCLICK_LIMIT_MS) {
				onMisclickStat();
			}
		}
	}

	@Override
	protected void onPause() {
		// The first pause turns the flag on and stamps the time; the next resume turns it off
		// again.
		isLeftFromApplication = !isLeftFromApplication;
		if (isLeftFromApplication) {
			mOnLeftTimestamp = System.currentTimeMillis();
		}
		super.onPause();
	}

	/**
	 * Unlike the click handlers, this reports the providerId extra from the Intent rather than the
	 * BIGO_NATIVE id.
	 */
	private void onMisclickStat() {
		HashMap<String, Object> params = new HashMap<>();
		params.put("placement_id", mPlacementId);
		params.put("provider_id", mProviderId);
		params.put("block_id", mBlockId);
		MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "misclick", params);
	}

	/**
	 * Arms the lock at once and releases it 3000 ms later on the timer's onFinish, when the close
	 * image and frame appear and the countdown text is hidden.
	 */
	private void startDelayForUnlockCloser() {
		mBackPressLocked = true;

		// A no-argument Handler uses the calling thread's Looper, which is the main thread when
		// called from onCreate.
		Handler handler = new Handler();
		// Runs 3000 ms with a tick every 1000 ms. The tick shows remaining whole seconds plus one.
		// For example, millisUntilFinished = 2990 shows 3 and millisUntilFinished = 990 shows 1.
		new CountDownTimer(3000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (mTvCloserTimer != null) {
					mTvCloserTimer.setText(String.valueOf((millisUntilFinished / 1000) + 1));
				}
			}

			@Override
			public void onFinish() {
				mBackPressLocked = false;
				if (mAdCloserImage != null) {
					mAdCloserImage.setVisibility(View.VISIBLE);
				}
				if (mAdCloser != null) {
					mAdCloser.setVisibility(View.VISIBLE);
				}
				if (mTvCloserTimer != null) {
					mTvCloserTimer.setVisibility(View.GONE);
				}
			}
		}.start();

		// Hides the overlay halfway through the countdown, on its own Handler and independent of
		// the timer.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mAdDisableOverlay != null) {
					mAdDisableOverlay.setVisibility(View.GONE);
				}
			}
		}, 1500);
	}

	private void bindClicks() {
		Handler handler = new Handler();
		if (mAdCloserImage != null) {
			mAdCloserImage.setOnClickListener(view -> onCloseAdClick());
		}

		if (mAdCloser != null) {
			mAdCloser.setOnClickListener(view -> onCloseAdClick());
		}

		// The refuse control gets its listener only after 3000 ms, so taps before then do nothing;
		// this matches the countdown length but is scheduled separately from the timer's onFinish.
		handler.postDelayed(() -> {
			if (mRefuseCloser != null) {
				mRefuseCloser.setOnClickListener(view -> onDisableAdClick());
			}
		}, 3000);

		if (mContentAdTextLayout != null) {
			// Only records the click statistic; it neither finishes the activity nor opens
			// anything itself.
			mContentAdTextLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, Object> params = new HashMap<>();
					params.put("placement_id", mPlacementId);
					params.put("provider_id", AdsMediationBase.Providers.BIGO_NATIVE.getId());
					params.put("block_id", mBlockId);
					MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_on_ad", params);
				}
			});
		}
	}

	/**
	 * Reads all tracking extras first so the statistics sent later use whatever the Intent
	 * carried; any absent extra stays null.
	 */
	private void mountAd() {
		Intent intent = getIntent();

		mAd = null;
		if (intent != null) {
			mPlacement = intent.getStringExtra("placement");
			mProviderTitle  = intent.getStringExtra("providerTitle");
			mBlockId  = intent.getStringExtra("blockId");
			mRevenue  = intent.getStringExtra("predicatedRevenue");
			mPrecision  = intent.getStringExtra("predicatedPrecision");
			mPlacementId  = intent.getStringExtra("placementId");
			mProviderId  = intent.getStringExtra("providerId");
			// The cast throws ClassCastException if the placement holds an ad of another type.
			mAd = (NativeAd) AdMediationProvider.getInstance().getAdFromPlacement(mPlacement);
		}

		// A null Intent or a placement with no ad both end here, and finishing still triggers
		// onDestroy's "closed" event.
		if (mAd == null) {
			finish();
			return;
		}
		show(mAd);
	}

	private void show(NativeAd nativeAd) {
		if (mContentTitle != null) {
			// Title, body, call-to-action and warning each get an integer tag before registration;
			// the domain view gets none.
			mContentTitle.setTag(2);
			mContentTitle.setText(nativeAd.getTitle());
		}
		if (mContentBody != null) {
			mContentBody.setTag(6);
			mContentBody.setText(nativeAd.getDescription());
		}
		if (mContentDomain != null) {
			mContentDomain.setText(nativeAd.getAdvertiser());
		}
		if (mContentClickToAction != null) {
			mContentClickToAction.setTag(7);
			String callText = nativeAd.getCallToAction();
			// Falls back to the btn_go string when the SDK returns a null or empty call-to-action.
			if (callText == null || callText.isEmpty()) {
				callText = getString(R.string.btn_go);
			}
			mContentClickToAction.setText(callText);
		}
		if  (mContentWarning != null) {
			mContentWarning.setTag(8);
			mContentWarning.setText(nativeAd.getWarning());
		}

		// Hands the container, media view, icon view and ad options view to the SDK, with title,
		// body and call-to-action as the clickable views; domain and warning are not in that list.
		nativeAd.registerViewForInteraction(
				mContentAdView,
				mContentAdMedia,
				mContentFavicon,
				mAdChoices,
				Arrays.asList(mContentTitle, mContentBody, mContentClickToAction)
		);

		if (mContentFaviconContainer != null) {
			// INVISIBLE rather than GONE keeps the favicon's space in the layout when the ad has
			// no icon.
			mContentFaviconContainer.setVisibility(nativeAd.hasIcon() ? View.VISIBLE : View.INVISIBLE);
		}

		// Sent after registration, as the counterpart of the "closed" event sent in onDestroy.
		AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "opened");
	}

	/**
	 * Reached from both the close image and its frame; each records click_close_btn and then
	 * finishes.
	 */
	private void onCloseAdClick() {
		HashMap<String, Object> params = new HashMap<>();
		params.put("placement_id", mPlacementId);
		params.put("provider_id", AdsMediationBase.Providers.BIGO_NATIVE.getId());
		params.put("block_id", mBlockId);
		MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_close_btn", params);

		finish();
	}

	private void onDisableAdClick() {
		HashMap<String, Object> params = new HashMap<>();
		params.put("placement_id", mPlacementId);
		params.put("provider_id", AdsMediationBase.Providers.BIGO_NATIVE.getId());
		params.put("block_id", mBlockId);
		MetricaManager.getInstance().send(IStatSendable.STATS_PROVIDER.YA_METRICS, "ADS_NEW", "click_vip_btn", params);

		// Tells the mediation provider to disable ads for this placement before the screen closes.
		AdMediationProvider.getInstance().sendEvent("disable_ads", mPlacement);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Sent on every destroy, including when mountAd finished early, so "closed" may arrive
		// without a preceding "opened".
		AdMediationProvider.getInstance().sendEvent("update_ad_status", mPlacement, "closed");

		super.onDestroy();
	}
}
