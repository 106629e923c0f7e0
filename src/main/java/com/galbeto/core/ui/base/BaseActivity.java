/*
 * Base activity for screens that host a swipeable card stack of feed ads, a progress dialog and
 * RxJava subscriptions tied to the activity's life. onCreate inflates the subclass layout when
 * getLayoutResource is non-zero and binds ButterKnife. Subclasses must call initCardStack before
 * presentFeedAd, because presentFeedAd uses the adapter created there. presentFeedAd adds an ad
 * card, shows the stack, reports the placement as opened and tells the inline listener to hide.
 * When a card leaves the stack, the stack is hidden, the listener is told to show again and the
 * placement is reported closed.
 */
package com.galbeto.core.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.galbeto.core.mediation.base.AdMediationProvider;
import com.galbeto.core.mediation.base.AdsMediationAdapter;
import com.galbeto.core.ui.CardStackAdapter;
import com.galbeto.core.view.CustomProgressDialog;
import com.safedk.android.utils.Logger;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.StackFrom;
import com.yuyakaido.android.cardstackview.SwipeableMethod;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /**
     * Returning 0 skips both setContentView and ButterKnife binding in onCreate.
     */
    public abstract int getLayoutResource();

    private CompositeDisposable mUnsubscribeOnDestroy;
    private Handler mHandler;
    private CustomProgressDialog mProgressDialog;

    private CardStackLayoutManager mCardStackLayoutManager;
    private CardStackAdapter mCardStackAdapter;
    private CardStackView mCardStackView;

    /**
     * Told false when a feed ad is presented and true when a card disappears; when null, nobody is
     * notified.
     */
    private InlineListener inlineListener;
    public void setInlineListener(InlineListener inlineListener) {
        this.inlineListener = inlineListener;
    }

    public interface InlineListener {
        void changeInlineState(boolean visible);
    }

    /**
     * Placement of the most recently presented feed ad. Both the opened and closed events read it,
     * so a second presentFeedAd before the first card leaves changes the name the close event
     * reports.
     */
    private String currentPlacement = "";

    /**
     * Card stack view
     */
    protected void initCardStack(CardStackView cardStackView) {
        this.mCardStackView = cardStackView;
        // Must run before presentFeedAd, which uses mCardStackAdapter without a null check.
        cardLayoutManagerInit();
    }

    private void cardLayoutManagerInit() {
        mCardStackAdapter = new CardStackAdapter();
        // Lets the adapter trigger a programmatic swipe on the stack, ignored when no stack view
        // is set.
        mCardStackAdapter.setManualSwipeListener(() -> {
            if (mCardStackView != null) mCardStackView.swipe();
        });
        mCardStackLayoutManager = new CardStackLayoutManager(this, new CardStackListener() {

            @Override
            public void onCardDragging(Direction direction, float ratio) {
            }

            @Override
            public void onCardSwiped(Direction direction) {
            }

            @Override
            public void onCardRewound() {

            }

            @Override
            public void onCardCanceled() {

            }

            @Override
            public void onCardAppeared(View view, int position) {

            }

            @Override
            public void onCardDisappeared(View view, int position) {
                // Any card leaving the stack hides the whole stack, whatever cards remain in it.
                hide();

                if (inlineListener != null) {
                    inlineListener.changeInlineState(true);
                }
                AdMediationProvider.getInstance().sendEvent("update_ad_status", currentPlacement, "closed");
            }
        });
        mCardStackLayoutManager.setStackFrom(StackFrom.None);
        // Draws up to three cards, treats a drag ratio of 0.3 as a completed swipe, tilts cards up
        // to 20 degrees and allows only horizontal swipe directions.
        mCardStackLayoutManager.setVisibleCount(3);
        mCardStackLayoutManager.setTranslationInterval(8.0f);
        mCardStackLayoutManager.setScaleInterval(0.95f);
        mCardStackLayoutManager.setSwipeThreshold(0.3f);
        mCardStackLayoutManager.setMaxDegree(20.0f);
        mCardStackLayoutManager.setDirections(Direction.HORIZONTAL);
        mCardStackLayoutManager.setCanScrollHorizontal(true);
        mCardStackLayoutManager.setCanScrollVertical(true);
        mCardStackLayoutManager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual);

        // If initCardStack got null, the manager and adapter are still created but attached to
        // nothing.
        if (mCardStackView != null) {
            mCardStackView.setLayoutManager(mCardStackLayoutManager);
            mCardStackView.setAdapter(mCardStackAdapter);
        }
    }


    public void presentFeedAd(AdsMediationAdapter adapter, String placement) {
        currentPlacement = placement;
        // The view work is posted to the UI thread, so presentFeedAd may be called from any
        // thread; currentPlacement is set before posting.
        runOnUiThread(() -> {
            // The card is added even when the stack view is null; only showing the stack, the
            // opened event and the listener call depend on the view.
            mCardStackAdapter.createFeedItem(adapter);
            if (mCardStackView != null) {
                mCardStackView.setVisibility(View.VISIBLE);
                AdMediationProvider.getInstance().sendEvent("update_ad_status", currentPlacement, "opened");

                if (inlineListener != null) {
                    inlineListener.changeInlineState(false);
                }
                // block swiping for a short time after the ad appears
                mCardStackLayoutManager.setCanScrollHorizontal(false);
                mCardStackLayoutManager.setCanScrollVertical(false);
                // Swiping is locked as the card appears and unlocked 3000 ms later on the main
                // looper; for example, a card shown at t=0 can first be swiped at t=3s.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    mCardStackLayoutManager.setCanScrollHorizontal(true);
                    mCardStackLayoutManager.setCanScrollVertical(true);
                }, 3000);
            }
        });
    }

    /**
     * Hide card view
     */
    public void hideCardView() {
        hide();
    }

    private void hide() {
        if (mCardStackView != null) {
            mCardStackView.setVisibility(View.GONE);
        }
    }

    /**
     * Lifecycle methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the thread running onCreate, which is the main thread; onDestroy clears its
        // pending messages, so onDestroy relies on onCreate having run.
        mHandler = new Handler();
        // Guarded because unsubscribeOnDestroy may already have created the container.
        if (mUnsubscribeOnDestroy == null) {
            mUnsubscribeOnDestroy = new CompositeDisposable();
        }

        if (getLayoutResource() != 0) {
            setContentView(getLayoutResource());
            // init ButterKnife
            ButterKnife.bind(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (mUnsubscribeOnDestroy != null) {
            mUnsubscribeOnDestroy.dispose();
            // Nulled after disposal so a later unsubscribeOnDestroy builds a fresh container;
            // RxJava disposes anything added to an already disposed CompositeDisposable right
            // away.
            mUnsubscribeOnDestroy = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Unsubscribe on destroy
     */
    protected void unsubscribeOnDestroy(Disposable disposable) {
        if (mUnsubscribeOnDestroy == null) mUnsubscribeOnDestroy = new CompositeDisposable();
        mUnsubscribeOnDestroy.add(disposable);
    }

    /**
     * Progress dialogs methods
     */
    public void showProgress() {
        if (isDestroyed()) return;
        // Dismissing first keeps at most one tracked dialog, so a second call replaces the first
        // dialog instead of leaking it.
        hideProgress();
        // This overload passes a null title to the dialog.
        mProgressDialog = new CustomProgressDialog(this, null);
        mProgressDialog.show();
    }

    public void showProgress(String title) {
        if (isDestroyed()) return;
        hideProgress();
        mProgressDialog = new CustomProgressDialog(this, title);
        mProgressDialog.show();
    }

    public void hideProgress() {
        // After destroy there is nothing to dismiss: onDestroy has dismissed the tracked dialog.
        if (isDestroyed()) return;

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public void goToActivity(Intent intent) {
        // Delegates to the static helper below, which returns without starting anything when the
        // intent is null.
        safedk_BaseActivity_startActivity_c9acf59014cfbb8ec303eb0fab2454d0(this, intent);
    }

    public static void safedk_BaseActivity_startActivity_c9acf59014cfbb8ec303eb0fab2454d0(BaseActivity activity, Intent intent) {
        // The fixed message is logged on every call, including calls with a null intent.
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/galbeto/core/ui/base/BaseActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return; // check if intent is null
        activity.startActivity(intent);
    }

}
