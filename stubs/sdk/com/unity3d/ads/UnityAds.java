// Stand-in for the Unity Ads SDK: start-up, loading and showing of full-screen ads by placement id.
// initialize succeeds for a non-blank game id; load succeeds for a non-blank placement id once the SDK
// is initialized; show on a loaded placement reports start and completion, otherwise a failure. Each
// load allows one show. Callbacks arrive on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> sLoadedPlacements = new HashSet<>();
    private static boolean sInitialized;

    public enum UnityAdsInitializationError {
        INVALID_ARGUMENT
    }

    public enum UnityAdsLoadError {
        INITIALIZE_FAILED, INVALID_ARGUMENT
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    /**
     * testMode is ignored in this stub, while in the real SDK it selects test ads.
     */
    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        sMainHandler.post(() -> {
            if (gameId == null || gameId.trim().isEmpty()) {
                if (listener != null) listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "The game id is blank");
                return;
            }
            sInitialized = true;
            if (listener != null) listener.onInitializationComplete();
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        sMainHandler.post(() -> {
            if (!sInitialized) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
            } else if (placementId == null || placementId.trim().isEmpty()) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "The placement id is blank");
            } else {
                sLoadedPlacements.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        sMainHandler.post(() -> {
            if (!sLoadedPlacements.remove(placementId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "No ad is loaded for " + placementId);
                return;
            }
            // No ad activity is opened here: start and COMPLETED follow in the same message, while
            // the real SDK shows a full-screen ad and reports SKIPPED when the user skips it.
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
